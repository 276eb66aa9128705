/* Stand-in for ObnoRix.Base.TSBCertificateOCSPCheckEvent (absent here): the event asking the
   handler for the status of one certificate of an OCSP request (Sender, hash algorithm OID, issuer
   name hash, issuer key hash, serial number, Params to fill), called through the runtime's
   reflective method binding. */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TSBCertificateOCSPCheckEvent extends FpcBaseProcVarType {
    public TSBCertificateOCSPCheckEvent() {
        super();
    }

    public TSBCertificateOCSPCheckEvent(Object inst, String methodName, Class<?>[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public void invoke(TObject Sender, byte[] HashAlgOID, byte[] IssuerNameHash, byte[] IssuerKeyHash,
            byte[] CertificateSerial, TElCertificateOCSPCheckParams Params) {
        invokeObjectFunc(new Object[]{Sender, HashAlgOID, IssuerNameHash, IssuerKeyHash, CertificateSerial, Params});
    }
}
