/*
 * Has the same four fields as SBCryptoProvPKCS11_fpcNestedvarsClosure93: parameters and a token
 * context, each with a hidden twin, all null after construction.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElCPParameters;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCryptoProvPKCS11_fpcNestedvarsClosure95 extends FpcBaseRecordType 
{
   public TElCPParameters Pars ; 
   public TElPKCS11CryptoContext TokenCtx ; 
   public TElCPParameters hiddenPars ; 
   public TElPKCS11CryptoContext hiddenTokenCtx ; 
   
  public SBCryptoProvPKCS11_fpcNestedvarsClosure95()
  {
  
  }
}
