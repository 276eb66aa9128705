/*
 * Holds one public TElCMCStatusInfoV2Attribute reference named owner, null until assigned.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCMC_fpcNestedvarsClosure390 extends FpcBaseRecordType 
{
   public TElCMCStatusInfoV2Attribute owner ; 
   
  public SBCMC_fpcNestedvarsClosure390()
  {
  
  }
}
