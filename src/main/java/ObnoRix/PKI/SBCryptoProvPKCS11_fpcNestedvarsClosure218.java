/*
 * Record type declaring no fields; its constructor body is empty.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCryptoProvPKCS11_fpcNestedvarsClosure218 extends FpcBaseRecordType 
{
  
  public SBCryptoProvPKCS11_fpcNestedvarsClosure218()
  {
  
  }
}
