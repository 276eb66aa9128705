/* Stand-in for ObnoRix.Base.TElX509Certificate (absent here): one X.509 certificate and its key;
   BouncyCastle parses the DER, the names, algorithm identifiers and keys go into the library's own
   types (RDN lists, TElAlgorithmIdentifier, key materials). */
package ObnoRix.Base;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class TElX509Certificate extends TSBBaseObject {
    /** Version, serial number and validity, for a loaded certificate and for a template alike. */
    public TElTBSCertificate FtbsCertificate = new TElTBSCertificate();
    /** The DER of the loaded (or generated and reloaded) certificate, and its length. */
    public byte[] FPData = new byte[0];
    public int FAllSize;
    public TElRelativeDistinguishedName FSubjectRDN = new TElRelativeDistinguishedName();
    public TElRelativeDistinguishedName FIssuerRDN = new TElRelativeDistinguishedName();
    /** Names given field by field, used when the RDN lists are empty. */
    public TName FNewSubject = new TName();
    public TName FNewIssuer = new TName();
    public TElPublicKeyMaterial FKeyMaterial;
    public TElPublicKeyMaterial FSigningKey;
    public TElX509Certificate FCACert;
    public boolean FCAAvailable;
    public byte[] FCAKeyIdentifier = new byte[0];
    public byte[] FOurKeyIdentifier = new byte[0];
    public TElCertificateExtensions FCertificateExtensions = new TElCertificateExtensions();
    public TElCustomCryptoProvider FCryptoProvider;
    private TElAlgorithmIdentifier FPublicKeyAlgorithmIdentifier;
    private TElAlgorithmIdentifier FSignatureAlgorithmIdentifier;
    private boolean FUseUTF8;

    public TElX509Certificate(TSBBaseObject Owner) {
    }

    public void Destroy() {
        clearData();
        FKeyMaterial = null;
    }

    // ---- loading ----

    public void loadFromBuffer(byte[] Buffer) {
        loadFromBuffer(Buffer, 0, Buffer == null ? 0 : Buffer.length);
    }

    /** Loads a DER certificate (PEM text is accepted too); the key material gets the public key. */
    public void loadFromBuffer(byte[] Buffer, int StartIndex, int Count) {
        if (Buffer == null || Count <= 0) {
            throw new EElX509Error("Invalid certificate data");
        }
        byte[] der = derOf(SBUtils.cloneArray(Buffer, StartIndex, Count));
        Certificate c;
        try {
            c = Certificate.getInstance(ASN1Primitive.fromByteArray(der));
        } catch (IOException | RuntimeException e) {
            throw new EElX509Error("Invalid certificate data");
        }
        FPData = der;
        FAllSize = der.length;
        FtbsCertificate.setVersion((byte) c.getVersionNumber());
        FtbsCertificate.setSerialNumber(c.getSerialNumber().getValue().toByteArray());
        FtbsCertificate.getValidity().NotBefore = c.getStartDate().getDate();
        FtbsCertificate.getValidity().NotAfter = c.getEndDate().getDate();
        fillRDN(FSubjectRDN, c.getSubject());
        fillRDN(FIssuerRDN, c.getIssuer());
        FSignatureAlgorithmIdentifier = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, tagOf(encode(c.getSignatureAlgorithm())));
        SubjectPublicKeyInfo spki = c.getSubjectPublicKeyInfo();
        FPublicKeyAlgorithmIdentifier = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, tagOf(encode(spki.getAlgorithm())));
        FKeyMaterial = createKeyMaterial(spki.getPublicKeyData().getBytes(), FPublicKeyAlgorithmIdentifier);
        FCertificateExtensions.clearExtensions();
        Extensions exts = c.getTBSCertificate().getExtensions();
        if (exts != null) {
            TElExtensionReader reader = new TElExtensionReader(FCertificateExtensions, true);
            for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
                Extension e = exts.getExtension(oid);
                reader.parseExtension(SBConstants.oidBytes(oid.getId()), e.isCritical(), e.getExtnValue().getOctets());
            }
        }
    }

    /** The DER inside PEM armour, or the buffer itself. */
    private static byte[] derOf(byte[] Buf) {
        String text = new String(Buf, StandardCharsets.ISO_8859_1);
        if (!text.contains("-----BEGIN ")) {
            return Buf;
        }
        try (PemReader r = new PemReader(new StringReader(text))) {
            PemObject o = r.readPemObject();
            if (o == null) {
                throw new EElX509Error("Invalid PEM data");
            }
            return o.getContent();
        } catch (IOException e) {
            throw new EElX509Error("Invalid PEM data");
        }
    }

    /** Public key material for a SubjectPublicKeyInfo key blob (the BIT STRING octets). */
    private TElPublicKeyMaterial createKeyMaterial(byte[] KeyBlob, TElAlgorithmIdentifier Alg) {
        TElPublicKeyMaterial m = null;
        if (Alg instanceof TElRSAAlgorithmIdentifier || Alg instanceof TElRSAPSSAlgorithmIdentifier || Alg instanceof TElRSAOAEPAlgorithmIdentifier) {
            TElRSAKeyMaterial rsa = new TElRSAKeyMaterial(FCryptoProvider);
            rsa.setRawPublicKey(true);
            m = rsa;
        } else if (Alg instanceof TElDSAAlgorithmIdentifier) {
            m = new TElDSAKeyMaterial(FCryptoProvider);
        } else if (Alg instanceof TElECAlgorithmIdentifier) {
            m = new TElECKeyMaterial(FCryptoProvider);
        } else if (Alg instanceof TElDHAlgorithmIdentifier) {
            m = new TElDHKeyMaterial(FCryptoProvider);
        } else if (Alg != null && Alg.getAlgorithm() == 23) {
            m = new TElGOST94KeyMaterial(FCryptoProvider);
        } else if (Alg != null && Alg.getAlgorithm() == 24) {
            m = new TElGOST2001KeyMaterial(FCryptoProvider);
        }
        if (m != null) {
            m.loadParameters(Alg);
            m.loadPublic(KeyBlob, 0, KeyBlob.length);
        }
        return m;
    }

    public void loadKeyFromBuffer(byte[] Buffer) {
        loadKeyFromBuffer(Buffer, 0, Buffer == null ? 0 : Buffer.length);
    }

    /** Loads the private key (as saveKeyToBuffer wrote it) into the certificate's key material;
        an empty buffer (no private key was saved) changes nothing. */
    public void loadKeyFromBuffer(byte[] Buffer, int StartIndex, int Count) {
        if (Count <= 0) {
            return;
        }
        if (FKeyMaterial == null) {
            throw new EElX509Error("Certificate has no public key to attach the private key to");
        }
        FKeyMaterial.loadSecret(Buffer, StartIndex, Count);
    }

    /** Writes the private key; Size[0] is the room on entry and the length on return. When the
        room is too small only the needed length is set; without a private key the length is 0. */
    public void saveKeyToBuffer(byte[][] Buffer, int[] Size) {
        if (!getPrivateKeyExists()) {
            Size[0] = 0;
            return;
        }
        TSBInteger sz = TSBInteger.assign(0);
        FKeyMaterial.saveSecret(new byte[0], 0, sz);
        byte[] key = new byte[sz.value];
        FKeyMaterial.saveSecret(key, 0, sz);
        putInto(SBUtils.cloneArray(key, 0, sz.value), Buffer, Size);
    }

    /** Writes the certificate DER; Size[0] is the room on entry and the length on return. */
    public void saveToBuffer(byte[][] Buffer, int[] Size) {
        putInto(SBUtils.cloneArray(FPData, 0, FAllSize), Buffer, Size);
    }

    /** Buffer[0] gets a copy of the certificate DER. */
    public void saveToBuffer(byte[][] Buffer) {
        Buffer[0] = SBUtils.cloneArray(FPData, 0, FAllSize);
    }

    /** Buffer[0] gets the subject public key: the octets of the SubjectPublicKeyInfo BIT STRING. */
    public void getPublicKeyBlob(byte[][] Buffer) {
        Buffer[0] = Certificate.getInstance(SBUtils.cloneArray(FPData, 0, FAllSize)).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
    }

    /** Writes the certificate DER into Buffer itself, sized by the caller after a size query. */
    public void saveToBuffer(byte[] Buffer, TSBInteger Size) {
        int[] size = {Size.value};
        saveToBuffer(new byte[][]{Buffer}, size);
        Size.value = size[0];
    }

    /** Writes the certificate as PEM text; Size[0] is the room on entry and the length on return. */
    public boolean saveToBufferPEM(byte[][] Buffer, int[] Size) {
        return SBPEM.encode(SBUtils.cloneArray(FPData, 0, FAllSize), Buffer, Size, "CERTIFICATE", false, "");
    }

    private static void putInto(byte[] Data, byte[][] Buffer, int[] Size) {
        if (Size[0] < Data.length) {
            Size[0] = Data.length;
            return;
        }
        if (Buffer[0] == null || Buffer[0].length < Data.length) {
            Buffer[0] = new byte[Data.length];
        }
        System.arraycopy(Data, 0, Buffer[0], 0, Data.length);
        Size[0] = Data.length;
    }

    /** Copies this certificate into Dest; the private key goes along when CopyPrivateKey is set. */
    public void clone(TElX509Certificate Dest, boolean CopyPrivateKey) {
        Dest.FCryptoProvider = FCryptoProvider;
        if (FAllSize > 0) {
            Dest.loadFromBuffer(FPData, 0, FAllSize);
        }
        if (CopyPrivateKey && getPrivateKeyExists()) {
            Dest.FKeyMaterial = (TElPublicKeyMaterial) FKeyMaterial.clone();
        }
    }

    /** Drops what belongs to a loaded or generated certificate (its encoding, keys and CA link);
        the template values (names, validity, serial, extensions) stay. */
    protected void clearData() {
        FPData = new byte[0];
        FAllSize = 0;
        FKeyMaterial = null;
        FSigningKey = null;
        FCACert = null;
        FCAAvailable = false;
        FCAKeyIdentifier = new byte[0];
        FOurKeyIdentifier = new byte[0];
        FPublicKeyAlgorithmIdentifier = null;
        FSignatureAlgorithmIdentifier = null;
    }

    // ---- properties ----

    public TElRelativeDistinguishedName getSubjectRDN() {
        return FSubjectRDN;
    }

    public TElRelativeDistinguishedName getIssuerRDN() {
        return FIssuerRDN;
    }

    public TName getSubjectName() {
        return FSubjectRDN.getCount() > 0 ? nameOf(FSubjectRDN) : copyName(FNewSubject);
    }

    public TName getIssuerName() {
        return FIssuerRDN.getCount() > 0 ? nameOf(FIssuerRDN) : copyName(FNewIssuer);
    }

    public TElPublicKeyMaterial getKeyMaterial() {
        return FKeyMaterial;
    }

    public void setKeyMaterial(TElPublicKeyMaterial Value) {
        FKeyMaterial = Value;
    }

    public boolean getPrivateKeyExists() {
        return FKeyMaterial != null && FKeyMaterial.getSecretKey();
    }

    /** Certificate public-key algorithm id (0 RSA, 4 DSA, 21 EC, ...): of the loaded certificate,
        else of the key material set; 32767 when neither is known. */
    public int getPublicKeyAlgorithm() {
        if (FPublicKeyAlgorithmIdentifier != null) {
            return FPublicKeyAlgorithmIdentifier.getAlgorithm();
        }
        if (FKeyMaterial instanceof TElRSAKeyMaterial) {
            return 0;
        } else if (FKeyMaterial instanceof TElDSAKeyMaterial) {
            return 4;
        } else if (FKeyMaterial instanceof TElECKeyMaterial) {
            return 21;
        } else if (FKeyMaterial instanceof TElDHKeyMaterial) {
            return 6;
        } else if (FKeyMaterial instanceof TElGOST94KeyMaterial) {
            return 23;
        } else if (FKeyMaterial instanceof TElGOST2001KeyMaterial) {
            return 24;
        }
        return 32767;
    }

    /** Certificate signature algorithm id of the loaded certificate; 32767 when none is loaded. */
    public int getSignatureAlgorithm() {
        return FSignatureAlgorithmIdentifier != null ? FSignatureAlgorithmIdentifier.getAlgorithm() : 32767;
    }

    public TElAlgorithmIdentifier getPublicKeyAlgorithmIdentifier() {
        return FPublicKeyAlgorithmIdentifier;
    }

    public TElAlgorithmIdentifier getSignatureAlgorithmIdentifier() {
        return FSignatureAlgorithmIdentifier;
    }

    public TElCertificateExtensions getExtensions() {
        return FCertificateExtensions;
    }

    public void setSerialNumber(byte[] Value) {
        FtbsCertificate.setSerialNumber(Value);
    }

    public boolean getUseUTF8() {
        return FUseUTF8;
    }

    public void setCAAvailable(boolean Value) {
        FCAAvailable = Value;
    }

    public int getCertificateSize() {
        return FAllSize;
    }

    public java.util.Date getValidFrom() {
        return FtbsCertificate.getValidity().NotBefore;
    }

    public java.util.Date getValidTo() {
        return FtbsCertificate.getValidity().NotAfter;
    }

    /** SHA-1 of the certificate DER. */
    public byte[] getHashSHA1() {
        return getCertificateHash(28929);
    }

    /** The hash of the certificate DER with the given hash algorithm. */
    public byte[] getCertificateHash(int Algorithm) {
        TElHashFunction f = new TElHashFunction(Algorithm, (TElCustomCryptoProvider) null);
        f.update(FPData, 0, FAllSize);
        return f.finish();
    }

    /** Issuer and subject are the same name. */
    public boolean getSelfSigned() {
        return SBRDN.compareRDN(FIssuerRDN, FSubjectRDN);
    }

    /** Checks the signature of a self-signed certificate with its own key. */
    public boolean validate() {
        return validateWithCA(this);
    }

    /** Checks the certificate's signature with the public key of CACertificate (the JDK and
        BouncyCastle verify it). */
    public boolean validateWithCA(TElX509Certificate CACertificate) {
        try {
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509",
                TElPublicKeyMaterial.BC);
            java.security.cert.Certificate own = cf.generateCertificate(new java.io.ByteArrayInputStream(FPData, 0, FAllSize));
            java.security.cert.Certificate ca = cf.generateCertificate(
                new java.io.ByteArrayInputStream(CACertificate.FPData, 0, CACertificate.FAllSize));
            own.verify(ca.getPublicKey(), TElPublicKeyMaterial.BC);
            return true;
        } catch (java.security.GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    // ---- DER of single fields ----

    /** The serial number as a DER INTEGER (the bytes are read as an unsigned number). */
    public byte[] writeSerialNumber() {
        byte[] s = FtbsCertificate.FSerialNumber;
        return encode(new ASN1Integer(new BigInteger(1, s == null ? new byte[0] : s)));
    }

    // ---- helpers shared by the certificate, CRL and attribute certificate stand-ins ----

    static byte[] encode(ASN1Encodable Obj) {
        try {
            return Obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new EObnoRixError("DER encoding failed", e);
        }
    }

    /** The content octets of a DER element (its tag and length stripped). */
    static byte[] contentOf(byte[] Der) {
        int l = Der[1] & 0xff;
        int p = 2;
        if (l >= 0x80) {
            p += l & 0x7f;
        }
        return SBUtils.cloneArray(Der, p, Der.length - p);
    }


    /** The constructed element in Der as a tag. */
    static TElASN1ConstrainedTag tagOf(byte[] Der) {
        TElASN1ConstrainedTag root = TElASN1ConstrainedTag.createInstance();
        if (!root.loadFromBuffer(Der) || root.getCount() != 1 || !root.getField(0).getIsConstrained()) {
            throw new EObnoRixError("Invalid ASN.1 data");
        }
        return (TElASN1ConstrainedTag) root.getField(0);
    }

    /** Appends the ready encoded element Der to Parent as a field. */
    static void addEncoded(TElASN1ConstrainedTag Parent, byte[] Der) {
        TElASN1ConstrainedTag holder = (TElASN1ConstrainedTag) Parent.getField(Parent.addField(true));
        if (!holder.loadFromBuffer(Der)) {
            throw new EObnoRixError("Invalid ASN.1 data");
        }
        holder.setWriteHeader(false);
    }

    /** Fills an RDN list from a name (value content octets, string tag, one group a SET). */
    static void fillRDN(TElRelativeDistinguishedName Rdn, X500Name Name) {
        if (!Rdn.loadFromTag(tagOf(encode(Name)), false)) {
            throw new EElX509Error("Invalid name");
        }
    }

    /** The DER Name of an RDN list. */
    static byte[] encodeName(TElRelativeDistinguishedName Rdn) {
        TElASN1ConstrainedTag tag = TElASN1ConstrainedTag.createInstance();
        Rdn.saveToTag(tag);
        return tag.encode();
    }


    /** The common fields of an RDN list as a TName (values decoded as text by their string tag). */
    static TName nameOf(TElRelativeDistinguishedName Rdn) {
        TName n = new TName();
        for (int i = 0; i < Rdn.getCount(); i++) {
            ASN1ObjectIdentifier oid;
            try {
                oid = ASN1ObjectIdentifier.getInstance(SBASN1.writeOID(Rdn.getOID(i)));
            } catch (RuntimeException e) {
                continue;
            }
            byte[] v = Rdn.getValue(i);
            String s = (Rdn.getTag(i) & 0xff) == 0x1e ? new String(v, StandardCharsets.UTF_16BE) : new String(v, StandardCharsets.UTF_8);
            if (oid.equals(BCStyle.C)) {
                n.Country = s;
            } else if (oid.equals(BCStyle.ST)) {
                n.StateOrProvince = s;
            } else if (oid.equals(BCStyle.L)) {
                n.Locality = s;
            } else if (oid.equals(BCStyle.O)) {
                n.Organization = s;
            } else if (oid.equals(BCStyle.OU)) {
                n.OrganizationUnit = s;
            } else if (oid.equals(BCStyle.CN)) {
                n.CommonName = s;
            } else if (oid.equals(BCStyle.EmailAddress)) {
                n.EMailAddress = SBUtils.cloneArray(v);
            }
        }
        return n;
    }

    private static TName copyName(TName Src) {
        TName n = new TName();
        Src.fpcDeepCopy(n);
        return n;
    }

    /** The caller's mark on the certificate; the certificate itself does not read it. */
    protected org.freepascal.rtl.TObject FTag;

    public org.freepascal.rtl.TObject getTag() {
        return FTag;
    }

    public void setTag(org.freepascal.rtl.TObject Value) {
        FTag = Value;
    }

    /** The serial number's INTEGER content octets. */
    public byte[] getSerialNumber() {
        return SBUtils.cloneArray(FtbsCertificate.FSerialNumber);
    }

    /** Loads a DER or PEM certificate (the password would open a protected container; none is
        read here); 0 when it loads, -1 when it does not. */
    public int loadFromBufferAuto(byte[] Buffer, int StartIndex, int Count, String Password) {
        try {
            loadFromBuffer(Buffer, StartIndex, Count);
            return 0;
        } catch (EObnoRixError e) {
            return -1;
        }
    }

    // as a PKCS#11 storage keeps it: where it belongs, its token object, the storage's name for it

    protected int FBelongsTo;
    protected long FPKCS11Handle;
    protected String FPKCS11Label = "";
    protected byte[] FPKCS11ObjectID = new byte[0];
    protected String FStorageName = "";

    public void setBelongsTo(int Value) {
        FBelongsTo = Value;
    }

    public void setPKCS11Handle(long Value) {
        FPKCS11Handle = Value;
    }

    public void setPKCS11Label(String Value) {
        FPKCS11Label = Value;
    }

    public void setPKCS11ObjectID(byte[] Value) {
        FPKCS11ObjectID = SBUtils.cloneArray(Value);
    }

    public void setStorageName(String Value) {
        FStorageName = Value;
    }

    public void setCryptoProvider(TElCustomCryptoProvider Value) {
        FCryptoProvider = Value;
    }

    /** A private key held here in software can always be copied out. */
    public boolean getPrivateKeyExtractable() {
        return getPrivateKeyExists();
    }

    /** The DER Name of the subject (of the issuer). */
    public byte[] writeSubject() {
        return encode(org.bouncycastle.asn1.x509.Certificate.getInstance(SBUtils.cloneArray(FPData, 0, FAllSize)).getSubject());
    }

    public byte[] writeIssuer() {
        return encode(org.bouncycastle.asn1.x509.Certificate.getInstance(SBUtils.cloneArray(FPData, 0, FAllSize)).getIssuer());
    }

    /** The subject key identifier, empty when the certificate has none. */
    public byte[] writeExtensionSubjectKeyIdentifier() {
        return (getExtensions().getIncluded() & 2) != 0 ? getExtensions().getSubjectKeyIdentifier().getKeyIdentifier() : new byte[0];
    }
}
