/* Stand-in for ObnoRix.Base.TElOCSPClass (absent here): the state an OCSP client or server shares:
   the signing certificates, whether they go into the message, the requestor's name and the
   event asking for a certificate to check a signature with. */
package ObnoRix.Base;

public class TElOCSPClass extends TSBBaseObject {
    protected TElCustomCertStorage FSigningCertStorage;
    protected boolean FIncludeCertificates;
    protected TElGeneralName FRequestorName = new TElGeneralName();
    protected TSBOCSPCertificateNeededEvent FOnCertificateNeeded = new TSBOCSPCertificateNeededEvent();

    public TElOCSPClass() {
    }

    public TElCustomCertStorage getSigningCertStorage() {
        return FSigningCertStorage;
    }

    public boolean getIncludeCertificates() {
        return FIncludeCertificates;
    }
}
