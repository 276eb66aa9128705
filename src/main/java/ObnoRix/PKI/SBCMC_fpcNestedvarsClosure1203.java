/*
 * Record type with no fields; building one leaves nothing to initialize.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCMC_fpcNestedvarsClosure1203 extends FpcBaseRecordType 
{
  
  public SBCMC_fpcNestedvarsClosure1203()
  {
  
  }
}
