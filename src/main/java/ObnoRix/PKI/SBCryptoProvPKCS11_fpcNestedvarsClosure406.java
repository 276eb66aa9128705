/*
 * Pairs an attribute list and a Sensitive flag with hiddenAttrs and hiddenSensitive of the same
 * types, plus a TElPKCS11CryptoKey named owner.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCryptoProvPKCS11_fpcNestedvarsClosure406 extends FpcBaseRecordType 
{
   public TElPKCS11AttributeList Attrs ; 
   public boolean Sensitive ; 
   public TElPKCS11CryptoKey owner ; 
   public TElPKCS11AttributeList hiddenAttrs ; 
   public boolean hiddenSensitive ; 
   
  public SBCryptoProvPKCS11_fpcNestedvarsClosure406()
  {
  
  }
}
