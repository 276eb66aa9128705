/*
 * Holds a single TElPKCS11CryptoContext reference named owner, which is null at construction.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCryptoProvPKCS11_fpcNestedvarsClosure454 extends FpcBaseRecordType 
{
   public TElPKCS11CryptoContext owner ; 
   
  public SBCryptoProvPKCS11_fpcNestedvarsClosure454()
  {
  
  }
}
