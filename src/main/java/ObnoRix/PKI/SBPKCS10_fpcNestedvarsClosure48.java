/*
 * Record without fields; building one initializes nothing.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBPKCS10_fpcNestedvarsClosure48 extends FpcBaseRecordType 
{
  
  public SBPKCS10_fpcNestedvarsClosure48()
  {
  
  }
}
