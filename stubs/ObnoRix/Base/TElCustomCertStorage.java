/* Stand-in for ObnoRix.Base.TElCustomCertStorage (absent here): a list of certificates; add keeps
   its own copy of each certificate (with the private key when asked). */
package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

public class TElCustomCertStorage extends TObject {
    final ArrayList<TElX509Certificate> FCertificates = new ArrayList<>();

    public void add(TElX509Certificate Certificate, boolean CopyPrivateKey) {
        TElX509Certificate copy = new TElX509Certificate(null);
        Certificate.clone(copy, CopyPrivateKey);
        FCertificates.add(copy);
    }

    public void Destroy() {
        FCertificates.clear();
    }
}
