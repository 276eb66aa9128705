/* Stand-in for ObnoRix.Base.TElUniversalCertStorage (absent here): a key storage that also holds
   certificate contexts; a context is a certificate read from the key container, joined with the
   storage's key whose public key it carries. */
package ObnoRix.Base;

import java.util.ArrayList;

public class TElUniversalCertStorage extends TElUniversalKeyStorage {
    final ArrayList<TElX509Certificate> FCertificates = new ArrayList<>();

    public TElUniversalCertStorage() {
    }

    public void Destroy() {
        FCertificates.clear();
    }

    /** Adds the certificate stored in the container under ID (with its key when the storage holds
        it) and returns the index of the new context. */
    public int createAndAddCertificateContext(String ID) {
        byte[] value = FContainer.getObjectValue(ID);
        if (value == null) {
            throw new EElUniversalCertStorageError(152068, "Failed to add certificate");
        }
        TElX509Certificate cert = new TElX509Certificate(null);
        cert.loadFromBuffer(value);
        byte[] certKey = publicBlob(cert.getKeyMaterial());
        if (certKey != null) {
            for (int i = 0; i < getKeyCount(); i++) {
                TElKeyMaterial k = getKeys(i);
                if (k instanceof TElPublicKeyMaterial && java.util.Arrays.equals(certKey, publicBlob((TElPublicKeyMaterial) k))) {
                    cert.setKeyMaterial((TElPublicKeyMaterial) k);
                    break;
                }
            }
        }
        FCertificates.add(cert);
        return FCertificates.size() - 1;
    }

    /** The SubjectPublicKeyInfo of a key, or its key bits where the JDK has no key type for it
        (null without a public key). */
    private static byte[] publicBlob(TElPublicKeyMaterial Key) {
        java.security.PublicKey k = Key == null ? null : Key.javaPublicKey();
        return k != null ? k.getEncoded() : Key == null ? null : Key.publicBlob();
    }
}
