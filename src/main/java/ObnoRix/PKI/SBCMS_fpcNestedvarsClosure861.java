/*
 * Holds two TElHashFunction fields, Func and BuggyFunc, a CalcBuggyValue flag, an int
 * HashAlgorithm, a TElPKCS7Attributes and a TElCMSSignature. Func, BuggyFunc and TmpAttrs each
 * have a $hidden counterpart of the same type.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPKCS7Attributes;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCMS_fpcNestedvarsClosure861 extends FpcBaseRecordType 
{
   public TElHashFunction Func ; 
   public boolean CalcBuggyValue ; 
   public TElHashFunction BuggyFunc ; 
   public int HashAlgorithm ; 
   public TElPKCS7Attributes TmpAttrs ; 
   public TElCMSSignature $self ; 
   public TElHashFunction $hiddenFunc ; 
   public TElHashFunction $hiddenBuggyFunc ; 
   public TElPKCS7Attributes $hiddenTmpAttrs ; 
   
  public SBCMS_fpcNestedvarsClosure861()
  {
  
  }
}
