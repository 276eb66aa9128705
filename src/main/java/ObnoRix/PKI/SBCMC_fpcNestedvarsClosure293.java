/*
 * Holds one public TElCMCStatusInfoAttribute reference named self, null until assigned.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCMC_fpcNestedvarsClosure293 extends FpcBaseRecordType 
{
   public TElCMCStatusInfoAttribute self ; 
   
  public SBCMC_fpcNestedvarsClosure293()
  {
  
  }
}
