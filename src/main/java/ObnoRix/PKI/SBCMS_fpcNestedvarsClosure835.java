/*
 * Bundles a TElCMSSignature in $self with an int Alg, a TElPublicKeyCrypto, a ForcePSS flag, a
 * certificate and an EncDigest byte array. Alg, Crypto, ForcePSS and EncDigest each have a $hidden
 * field of the same type beside them.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCMS_fpcNestedvarsClosure835 extends FpcBaseRecordType 
{
   public TElCMSSignature $self ; 
   public int Alg ; 
   public TElPublicKeyCrypto Crypto ; 
   public boolean ForcePSS ; 
   public TElX509Certificate Cert ; 
   public byte[] EncDigest ; 
   public TElPublicKeyCrypto $hiddenCrypto ; 
   public int $hiddenAlg ; 
   public boolean $hiddenForcePSS ; 
   public byte[] $hiddenEncDigest ; 
   
  public SBCMS_fpcNestedvarsClosure835()
  {
  
  }
}
