/* Stand-in for ObnoRix.Base.TElCertificateLookup (absent here): what a certificate search looks
   for. Criteria is a bit mask of the fields to compare (the bits the library's code sets): 1 issuer
   name, 2 subject name, 128 subject key identifier, 1024 serial number, 0x800 hash of the public
   key (with PublicKeyHashAlgorithm). Options: 2 names must match entry for entry (without it the
   lookup's name entries need only be present in the certificate's name), 4 name values are
   compared as text, ignoring case and surrounding blanks. BouncyCastle reads the public key. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElCertificateLookup extends TObject {
    private int FCriteria;
    private short FOptions;
    private final TElRelativeDistinguishedName FIssuerRDN = new TElRelativeDistinguishedName();
    private final TElRelativeDistinguishedName FSubjectRDN = new TElRelativeDistinguishedName();
    private byte[] FSerialNumber = new byte[0];
    private byte[] FSubjectKeyIdentifier = new byte[0];
    private byte[] FPublicKeyHash = new byte[0];
    private int FPublicKeyHashAlgorithm = 28929;

    public TElCertificateLookup(TObject Owner) {
    }

    public int getCriteria() {
        return FCriteria;
    }

    public void setCriteria(int Value) {
        FCriteria = Value;
    }

    public short getOptions() {
        return FOptions;
    }

    public void setOptions(short Value) {
        FOptions = Value;
    }

    public TElRelativeDistinguishedName getIssuerRDN() {
        return FIssuerRDN;
    }

    public TElRelativeDistinguishedName getSubjectRDN() {
        return FSubjectRDN;
    }

    public void setSerialNumber(byte[] Value) {
        FSerialNumber = SBUtils.cloneArray(Value);
    }

    public void setSubjectKeyIdentifier(byte[] Value) {
        FSubjectKeyIdentifier = SBUtils.cloneArray(Value);
    }

    public void setPublicKeyHash(byte[] Value) {
        FPublicKeyHash = SBUtils.cloneArray(Value);
    }

    public void setPublicKeyHashAlgorithm(int Value) {
        FPublicKeyHashAlgorithm = Value;
    }

    /** True when Cert has every field the criteria name. */
    boolean matches(TElX509Certificate Cert) {
        boolean exact = (FOptions & 2) != 0;
        boolean asText = (FOptions & 4) != 0;
        if ((FCriteria & 1) != 0 && !sameRDN(FIssuerRDN, Cert.getIssuerRDN(), exact, asText)) {
            return false;
        }
        if ((FCriteria & 2) != 0 && !sameRDN(FSubjectRDN, Cert.getSubjectRDN(), exact, asText)) {
            return false;
        }
        if ((FCriteria & 128) != 0 && ((Cert.getExtensions().getIncluded() & 2) == 0
                || !SBUtils.compareContent(FSubjectKeyIdentifier, Cert.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier()))) {
            return false;
        }
        if ((FCriteria & 1024) != 0 && !SBX509.serialNumberCorresponds(Cert, FSerialNumber)) {
            return false;
        }
        if ((FCriteria & 0x800) != 0 && !SBUtils.compareContent(FPublicKeyHash, publicKeyHash(Cert, FPublicKeyHashAlgorithm))) {
            return false;
        }
        return true;
    }

    /** The hash of the certificate's subjectPublicKey bits (as an OCSP responder key hash). */
    static byte[] publicKeyHash(TElX509Certificate Cert, int Algorithm) {
        if (Cert.FAllSize == 0) {
            return new byte[0];
        }
        byte[][] key = {null};
        Cert.getPublicKeyBlob(key);
        TElHashFunction h = new TElHashFunction(Algorithm, (TElCustomCryptoProvider) null);
        h.update(key[0]);
        return h.finish();
    }

    /** Want matches Have: the same entries in order when Exact, else each entry of Want is in
        Have. AsText compares the values as trimmed text ignoring case. */
    static boolean sameRDN(TElRelativeDistinguishedName Want, TElRelativeDistinguishedName Have, boolean Exact, boolean AsText) {
        if (Exact && Want.getCount() != Have.getCount()) {
            return false;
        }
        for (int i = 0; i < Want.getCount(); i++) {
            boolean found = false;
            for (int j = Exact ? i : 0; j < (Exact ? i + 1 : Have.getCount()) && !found; j++) {
                found = SBUtils.compareContent(Want.getOID(i), Have.getOID(j)) && sameValue(Want.getValue(i), Have.getValue(j), AsText);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValue(byte[] a, byte[] b, boolean AsText) {
        if (!AsText) {
            return SBUtils.compareContent(a, b);
        }
        return SBStrUtils.utf8ToStr(a).trim().equalsIgnoreCase(SBStrUtils.utf8ToStr(b).trim());
    }
}
