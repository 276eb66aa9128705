/*
 * Holds a TElCMSSignature in $self plus OldCount and $hiddenOldCount, both ints that start at 0.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCMS_fpcNestedvarsClosure836 extends FpcBaseRecordType 
{
   public TElCMSSignature $self ; 
   public int OldCount ; 
   public int $hiddenOldCount ; 
   
  public SBCMS_fpcNestedvarsClosure836()
  {
  
  }
}
