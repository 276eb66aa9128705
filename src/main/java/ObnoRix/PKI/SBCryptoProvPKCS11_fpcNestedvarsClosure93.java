/*
 * Carries a TElCPParameters and a TElPKCS11CryptoContext, each beside a hidden field of the same
 * type. All four fields start null.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElCPParameters;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCryptoProvPKCS11_fpcNestedvarsClosure93 extends FpcBaseRecordType 
{
   public TElCPParameters Pars ; 
   public TElPKCS11CryptoContext TokenCtx ; 
   public TElCPParameters hiddenPars ; 
   public TElPKCS11CryptoContext hiddenTokenCtx ; 
   
  public SBCryptoProvPKCS11_fpcNestedvarsClosure93()
  {
  
  }
}
