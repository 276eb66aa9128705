/*
 * Holds one TElCMSSignature reference, owner, which the constructor leaves null.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCMS_fpcNestedvarsClosure916 extends FpcBaseRecordType 
{
   public TElCMSSignature owner ; 
   
  public SBCMS_fpcNestedvarsClosure916()
  {
  
  }
}
