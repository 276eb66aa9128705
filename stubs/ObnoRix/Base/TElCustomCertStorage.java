/* Stand-in for ObnoRix.Base.TElCustomCertStorage (absent here): a list of certificates; add keeps
   its own copy of each certificate (with the private key when asked). Certificates are told apart
   by their DER encoding; searches go through TElCertificateLookup. */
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

    public int getCount() {
        return FCertificates.size();
    }

    public TElX509Certificate getCertificate(int Index) {
        return FCertificates.get(Index);
    }

    public void clear() {
        FCertificates.clear();
    }

    /** Adds a copy (with private key) of each certificate that Dest does not hold yet. */
    public void exportTo(TElCustomCertStorage Dest) {
        for (TElX509Certificate c : FCertificates) {
            if (Dest.indexOf(c) < 0) {
                Dest.add(c, true);
            }
        }
    }

    /** Index of the certificate with the same encoding as Certificate, or -1. */
    public int indexOf(TElX509Certificate Certificate) {
        byte[] der = SBUtils.cloneArray(Certificate.FPData, 0, Certificate.FAllSize);
        for (int i = 0; i < FCertificates.size(); i++) {
            TElX509Certificate c = FCertificates.get(i);
            if (c == Certificate || (der.length > 0 && SBUtils.compareContent(der, SBUtils.cloneArray(c.FPData, 0, c.FAllSize)))) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first certificate that matches Lookup, or -1. */
    public int findFirst(TElCertificateLookup Lookup) {
        for (int i = 0; i < FCertificates.size(); i++) {
            if (Lookup.matches(FCertificates.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the certificate that issued Certificate, or -1: its subject is Certificate's
        issuer and, when both key identifiers are present, its subject key identifier is
        Certificate's authority key identifier. Among several such, one whose key verifies
        Certificate's signature is preferred. A self-signed certificate has none but itself, which
        is not returned, so walks up a chain end at its root. */
    public int getIssuerCertificate(TElX509Certificate Certificate) {
        int found = -1;
        int self = indexOf(Certificate);
        for (int i = 0; i < FCertificates.size(); i++) {
            TElX509Certificate c = FCertificates.get(i);
            if (i == self || !TElCertificateLookup.sameRDN(Certificate.getIssuerRDN(), c.getSubjectRDN(), true, false)) {
                continue;
            }
            byte[] aki = Certificate.getExtensions().getAuthorityKeyIdentifier().getKeyIdentifier();
            if ((Certificate.getExtensions().getIncluded() & 1) != 0 && aki.length > 0 && (c.getExtensions().getIncluded() & 2) != 0
                    && !SBUtils.compareContent(aki, c.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier())) {
                continue;
            }
            if (Certificate.validateWithCA(c)) {
                return i;
            }
            if (found < 0) {
                found = i;
            }
        }
        return found;
    }

    /** The number of chains the certificates form; a chain is told by its first certificate, one
        that issued none of the others. */
    public int getChainCount() {
        return chainStarts().size();
    }

    /** Index of the certificate that starts chain Index, or -1. */
    public int getChain(int Index) {
        ArrayList<Integer> starts = chainStarts();
        return Index >= 0 && Index < starts.size() ? starts.get(Index) : -1;
    }

    private ArrayList<Integer> chainStarts() {
        boolean[] issuer = new boolean[FCertificates.size()];
        for (int i = 0; i < issuer.length; i++) {
            int j = getIssuerCertificate(FCertificates.get(i));
            if (j >= 0 && j != i) {
                issuer[j] = true;
            }
        }
        ArrayList<Integer> starts = new ArrayList<>();
        for (int i = 0; i < issuer.length; i++) {
            if (!issuer[i]) {
                starts.add(i);
            }
        }
        return starts;
    }

    public void Destroy() {
        FCertificates.clear();
    }

    public boolean contains(TElX509Certificate Certificate) {
        return indexOf(Certificate) >= 0;
    }

    public void remove(int Index) {
        FCertificates.remove(Index);
    }

    /** Guards a storage used from several threads (the PKCS#11 storage). */
    protected TElSharedResource FSharedResource = new TElSharedResource();
    /** Set when certificates come or go, so that chains are built anew. */
    protected boolean FRebuildChains;

    public TElCustomCertStorage() {
    }

    public TElCustomCertStorage(TObject AOwner) {
    }

    /** Whether the storage class takes no changes; a plain storage does. */
    public static boolean isReadOnly__fpcvirtualclassmethod__(Class C) {
        return false;
    }

    /** The class's own isReadOnly__fpcvirtualclassmethod__ (a Pascal virtual class method). */
    public static boolean isReadOnly(Class C) {
        try {
            return (Boolean) C.getMethod("isReadOnly__fpcvirtualclassmethod__", Class.class).invoke(null, C);
        } catch (ReflectiveOperationException e) {
            return isReadOnly__fpcvirtualclassmethod__(C);
        }
    }
}
