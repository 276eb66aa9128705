/*
 * Bundles a TElCMSSignature, a certificate validator, a certificate with a $hiddenCert twin, a
 * short Options value and five event-handler fields. Options starts at 0, and the validator and
 * both certificates start null.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBCMSCertificateNeededEvent;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBCMS_fpcNestedvarsClosure854 extends FpcBaseRecordType 
{
   /**
    * Each of the five handler fields is created by its own initializer, so none of them is null
    * right after construction.
    */
   public TSBCMSItemValidatedEvent ItemValidatedHandler = new TSBCMSItemValidatedEvent() ; 
   public TSBCMSCRLNeededEvent CRLNeededHandler = new TSBCMSCRLNeededEvent() ; 
   public TSBCMSOCSPResponseNeededEvent OCSPResponseNeededHandler = new TSBCMSOCSPResponseNeededEvent() ; 
   public TElCMSSignature $self ; 
   public short Options ; 
   public TSBCMSCertificateNeededEvent CertNeededHandler = new TSBCMSCertificateNeededEvent() ; 
   public TElX509CertificateValidator Validator ; 
   public TElX509Certificate Cert ; 
   public TSBCMSCertificateTrustedEvent CertTrustHandler = new TSBCMSCertificateTrustedEvent() ; 
   public TElX509Certificate $hiddenCert ; 
   
  public SBCMS_fpcNestedvarsClosure854()
  {
  
  }
}
