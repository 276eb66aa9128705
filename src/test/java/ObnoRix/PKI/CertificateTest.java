package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

/**
 * The certificate jobs. Each public entry checks the licence first and refuses here, so the tests
 * run the steps the entry runs after its check, in its order, and read the output back with
 * BouncyCastle and the JDK.
 */
class CertificateTest {
    static final byte[] OID_CN = {0x55, 0x04, 0x03};

    static void name(TElRelativeDistinguishedName rdn, String cn) {
        rdn.setCount(1);
        rdn.setOID(0, OID_CN);
        rdn.setValue(0, SBUtils.bytesOfString(cn));
        rdn.setTag(0, (byte) 0x13);
    }

    /** TElX509CertificateEx.generate(Algorithm, DWords) after its licence check; a CA signs when given. */
    static TElX509CertificateEx issue(TElX509CertificateEx ca, int algorithm, int bits, String cn) {
        TElX509CertificateEx c = new TElX509CertificateEx();
        name(c.getSubjectRDN(), cn);
        if (ca == null) {
            name(c.getIssuerRDN(), cn);
        } else {
            c.setCACertificate(ca);
            c.setCAAvailable(true);
        }
        c.setSerialNumber(new byte[]{1, 2, 3});
        c.getExtensions().setIncluded(3);
        c.setPreferredHashAlgorithm(28932);
        c.FGenerate = true;
        c.setupAlgorithmIdentifiers(algorithm);
        assertTrue(c.algorithmsCorrespond(c.FGenSigningKeyAlgorithm, c.FGenSignatureAlgorithm));
        c.generateKeyMaterial(bits);
        c.finishGeneration();
        return c;
    }

    static byte[] der(TElX509Certificate c) {
        byte[][] buf = {null};
        int[] size = {0};
        c.saveToBuffer(buf, size);
        c.saveToBuffer(buf, size);
        return buf[0];
    }

    static X509Certificate jdk(byte[] encoded) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    static JcaContentVerifierProviderBuilder verifier() {
        return new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider());
    }

    @Test
    void issuesSelfSignedAndCaSignedCertificatesAsDerAndPem() throws Exception {
        TElX509CertificateEx root = issue(null, 0, 1024, "Root");
        TElX509CertificateEx ec = issue(root, 21, 256, "EC leaf");
        TElX509CertificateEx dsa = issue(root, 4, 1024, "DSA leaf");
        X509Certificate jroot = jdk(der(root));
        jroot.verify(jroot.getPublicKey());
        assertEquals("SHA256WITHRSA", jroot.getSigAlgName().toUpperCase());
        for (TElX509CertificateEx leaf : new TElX509CertificateEx[]{ec, dsa}) {
            X509Certificate j = jdk(der(leaf));
            j.verify(jroot.getPublicKey());
            assertEquals(jroot.getSubjectX500Principal(), j.getIssuerX500Principal());
            assertTrue(leaf.getPrivateKeyExists());
        }
        assertEquals("EC", jdk(der(ec)).getPublicKey().getAlgorithm());
        assertEquals("DSA", jdk(der(dsa)).getPublicKey().getAlgorithm());
    }

    @Test
    void asyncGenerationEndsThroughEndGenerate() throws Exception {
        TElX509CertificateEx c = new TElX509CertificateEx();
        assertThrows(EElX509Error.class, c::endGenerate);
        name(c.getSubjectRDN(), "Async");
        name(c.getIssuerRDN(), "Async");
        // beginGenerate after its licence check
        c.setupAlgorithmIdentifiers(0);
        c.FGenerationToken = SBPKIAsync.getGlobalAsyncCalculator().beginRSAGeneration(1024);
        c.FGenerate = true;
        c.endGenerate();
        X509Certificate j = jdk(der(c));
        j.verify(j.getPublicKey());
        assertEquals(1024, ((java.security.interfaces.RSAPublicKey) j.getPublicKey()).getModulus().bitLength());
    }

    @Test
    void signatureAlgorithmMustMatchTheKeyAndCaKeyMustBePrivate() throws Exception {
        TElX509CertificateEx c = new TElX509CertificateEx();
        c.setupAlgorithmIdentifiers(TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, 0),
            TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, 18));
        assertFalse(c.algorithmsCorrespond(c.FGenSigningKeyAlgorithm, c.FGenSignatureAlgorithm));

        TElX509Certificate publicOnly = new TElX509Certificate(null);
        publicOnly.loadFromBuffer(der(issue(null, 0, 1024, "CA")));
        TElX509CertificateEx leaf = new TElX509CertificateEx();
        name(leaf.getSubjectRDN(), "Leaf");
        leaf.setCACertificate(publicOnly);
        leaf.setCAAvailable(true);
        leaf.FGenerate = true;
        leaf.setupAlgorithmIdentifiers(21);
        leaf.generateKeyMaterial(256);
        assertThrows(EObnoRixError.class, leaf::finishGeneration);
    }

    /** TElCertificateRequest.generate(PKAlg, Bits, SigAlg) after its licence check. */
    static TElCertificateRequest request(int pkAlg, TElPublicKeyMaterial key, int bits, int sigAlg) {
        if (key instanceof TElECKeyMaterial) {
            ((TElECKeyMaterial) key).setCurveOID(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP256R1));
        }
        TElCertificateRequest r = new TElCertificateRequest();
        name(r.getSubject(), "Requester");
        r.setOptions((short) 1);
        r.FSignatureAlgorithmIdentifier = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, sigAlg);
        r.FAlgorithmIdentifier = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, pkAlg);
        r.FKeyMaterial = key;
        key.generate(bits);
        key.saveParameters(r.FAlgorithmIdentifier);
        r.setupExtensions();
        byte[] data = r.writeCertificateRequest();
        TElPublicKeyMaterial withSecret = (TElPublicKeyMaterial) key.clone();
        load(r, data);
        r.FKeyMaterial = withSecret;
        return r;
    }

    /** TElCertificateRequest.loadFromBuffer after its licence check, for DER input. */
    static void load(TElCertificateRequest r, byte[] data) {
        r.clearInfo();
        TElASN1ConstrainedTag root = TElASN1ConstrainedTag.createInstance();
        int len = root.loadFromBufferSingle(data, 0, data.length);
        assertTrue(len > 0 && root.getField(0).checkType((byte) 48, true));
        SBPKCS10_fpcNestedvarsClosure28 frame = new SBPKCS10_fpcNestedvarsClosure28();
        frame.request = r;
        TElCertificateRequest.readRequestFromASN(frame, (TElASN1ConstrainedTag) root.getField(0), data);
        r.FSource = SBUtils.cloneArray(data, 0, len);
    }

    /** TElCertificateRequest.validateSignature after its licence check, for RSA and ECDSA. */
    static boolean validate(TElCertificateRequest r) {
        TElAlgorithmIdentifier alg = r.FSignatureAlgorithmIdentifier;
        int hashAlg = alg instanceof TElRSAAlgorithmIdentifier ? ((TElRSAAlgorithmIdentifier) alg).getHashAlgorithm()
            : ((TElECDSAAlgorithmIdentifier) alg).getHashAlgorithm();
        TElHashFunction hash = new TElHashFunction(hashAlg, (TElCustomCryptoProvider) null);
        hash.update(r.FTBS, 0, r.FTBS.length);
        byte[] digest = hash.finish();
        TElPublicKeyCrypto crypto = new TElPublicKeyCryptoFactory((TElCustomCryptoProvider) null).createInstance(alg.getAlgorithm());
        crypto.setInputIsHash(true);
        if (crypto instanceof TElRSAPublicKeyCrypto) {
            ((TElRSAPublicKeyCrypto) crypto).setUseAlgorithmPrefix(true);
        }
        crypto.setKeyMaterial(r.FKeyMaterial);
        return crypto.verifyDetached(digest, 0, digest.length, r.FSignature, 0, r.FSignature.length).fpcOrdinal() == 0;
    }

    @Test
    void createsSavesLoadsAndValidatesRequests() throws Exception {
        for (TElCertificateRequest r : new TElCertificateRequest[]{
                request(0, new TElRSAKeyMaterial(), 1024, 8), request(21, new TElECKeyMaterial(), 256, 18)}) {
            PKCS10CertificationRequest bc = new PKCS10CertificationRequest(r.FSource);
            assertTrue(bc.isSignatureValid(verifier().build(bc.getSubjectPublicKeyInfo())));
            assertEquals("CN=Requester", bc.getSubject().toString());
            assertNotNull(bc.getRequestedExtensions().getExtension(org.bouncycastle.asn1.x509.Extension.subjectKeyIdentifier));

            TElCertificateRequest loaded = new TElCertificateRequest();
            load(loaded, r.FSource);
            assertTrue(validate(loaded));
            assertEquals(r.getPublicKeyAlgorithm(), loaded.getPublicKeyAlgorithm());

            byte[][] pem = {null};
            assertTrue(r.saveKeyToBufferPEM(pem, ""));
            Object key = new org.bouncycastle.openssl.PEMParser(new java.io.StringReader(new String(pem[0]))).readObject();
            assertArrayEquals(bc.getSubjectPublicKeyInfo().getEncoded(),
                ((org.bouncycastle.openssl.PEMKeyPair) key).getPublicKeyInfo().getEncoded());
        }
    }

    @Test
    void issuesCertificateFromRequest() throws Exception {
        TElX509CertificateEx ca = issue(null, 0, 1024, "CA");
        TElCertificateRequest req = request(21, new TElECKeyMaterial(), 256, 18);
        // generate(Request, Certificate, CopySubject) after its licence check
        TElX509CertificateEx cert = new TElX509CertificateEx();
        cert.clearData();
        cert.setCACertificate(ca);
        cert.setCAAvailable(true);
        cert.getSubjectRDN().assign(req.getSubject());
        cert.updateGenerationParams((TElPublicKeyMaterial) req.getKeyMaterial().clone());
        TElAlgorithmIdentifier sigAlg = ca.selectSignatureAlgorithmIdentifier(ca.getPublicKeyAlgorithmIdentifier(), 28932);
        // generate(KeyAlgorithm, SignatureAlgorithm, 0) after its licence check
        cert.FGenerate = true;
        cert.setupAlgorithmIdentifiers(req.getPublicKeyAlgorithmIdentifier(), sigAlg);
        cert.FGenKeyMaterial = cert.FKeyMaterial;
        cert.FKeyMaterial = null;
        cert.finishGeneration();

        X509Certificate j = jdk(der(cert));
        j.verify(jdk(der(ca)).getPublicKey());
        assertEquals("CN=Requester", j.getSubjectX500Principal().getName());
        assertArrayEquals(new PKCS10CertificationRequest(req.FSource).getSubjectPublicKeyInfo().getEncoded(), j.getPublicKey().getEncoded());
    }

    @Test
    void signsCrlListingRevokedSerials() throws Exception {
        TElX509CertificateEx ca = issue(null, 0, 1024, "CRL CA");
        TElCertificateRevocationListEx crl = new TElCertificateRevocationListEx();
        crl.add(new byte[]{1, 2, 3}, new Date(System.currentTimeMillis() - 3600000));
        crl.add(new byte[]{0x7f, 7}, null);
        // saveToBuffer after its licence check
        crl.FSignatureAlgorithm = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, 8);
        crl.FIssuer.assign(ca.getSubjectRDN());
        TElASN1ConstrainedTag tag = TElASN1ConstrainedTag.createInstance();
        tag.setTagId((byte) 48);
        TElASN1ConstrainedTag tbs = (TElASN1ConstrainedTag) tag.getField(tag.addField(true));
        crl.saveCertList(tbs, ca);
        crl.FSignatureAlgorithm.saveToTag((TElASN1ConstrainedTag) tag.getField(tag.addField(true)));
        TElASN1SimpleTag sig = (TElASN1SimpleTag) tag.getField(tag.addField(false));
        sig.setTagId((byte) 3);
        byte[][] buf = {null};
        int[] size = {0};
        tbs.saveToBuffer(buf, size);
        tbs.saveToBuffer(buf, size);
        sig.setContent(SBUtils.sbConcatArrays((byte) 0, crl.signCertList(SBUtils.cloneArray(buf[0], 0, size[0]), ca, false)));
        size[0] = 0;
        tag.saveToBuffer(buf, size);
        tag.saveToBuffer(buf, size);

        X509CRL j = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(SBUtils.cloneArray(buf[0], 0, size[0])));
        j.verify(jdk(der(ca)).getPublicKey());
        assertEquals(2, j.getRevokedCertificates().size());
        assertNotNull(j.getRevokedCertificate(new BigInteger("010203", 16)));
        assertNotNull(j.getRevokedCertificate(new BigInteger("7f07", 16)));
    }

    @Test
    void signsAttributeCertificate() throws Exception {
        for (int alg : new int[]{0, 21}) {
            TElX509CertificateEx root = issue(null, alg, alg == 0 ? 1024 : 256, "AC root");
            TElX509CertificateEx ca = issue(root, alg, alg == 0 ? 1024 : 256, "AC issuer");
            TElAttributeCertificateEx ac = new TElAttributeCertificateEx();
            ac.setSigningCert(ca);
            // saveToTag and createSignature after their licence checks
            TElASN1ConstrainedTag tag = TElASN1ConstrainedTag.createInstance();
            tag.setTagId((byte) 48);
            TElASN1ConstrainedTag info = (TElASN1ConstrainedTag) tag.getField(tag.addField(true));
            ac.FCertInfo.saveToTag(info);
            byte[][] buf = {null};
            int[] size = {0};
            info.saveToBuffer(buf, 0, size);
            info.saveToBuffer(buf, 0, size);
            byte[] signed = SBUtils.cloneArray(buf[0], 0, size[0]);
            TElPublicKeyCrypto crypto = new TElPublicKeyCryptoFactory(null, null).createInstance(ac.FCertInfo.getSignature().getAlgorithm());
            crypto.loadParameters(ac.FCertInfo.getSignature());
            crypto.setInputIsHash(false);
            crypto.setKeyMaterial(ac.getSigningCert().getKeyMaterial());
            if (crypto instanceof TElRSAPublicKeyCrypto) {
                ((TElRSAPublicKeyCrypto) crypto).setUseAlgorithmPrefix(true);
            }
            int n = crypto.signDetached(signed, 0, signed.length, new byte[0], 0, 0);
            byte[] s = new byte[n];
            n = crypto.signDetached(signed, 0, signed.length, s, 0, n);
            ac.FSignatureValue = SBUtils.cloneArray(s, 0, n);
            ac.FSignatureAlg.saveToTag((TElASN1ConstrainedTag) tag.getField(tag.addField(true)));
            TElASN1SimpleTag bits = (TElASN1SimpleTag) tag.getField(tag.addField(false));
            bits.setTagId((byte) 3);
            bits.setContent(SBAttrCert.acWriteBitString(ac.FSignatureValue));
            TElMemoryStream out = new TElMemoryStream();
            tag.saveToStream(out);

            X509AttributeCertificateHolder h = new X509AttributeCertificateHolder(CMSTest.bytes(out));
            assertTrue(h.isSignatureValid(verifier().build(new X509CertificateHolder(der(ca)))));
            assertEquals("CN=AC issuer", h.getIssuer().getNames()[0].toString());
        }
    }

    @Test
    void storageCreatesCertificateWithItsKey() throws Exception {
        TElUniversalCertStorageEx storage = new TElUniversalCertStorageEx();
        // createCertificate(CertTpl, CertAlgorithm, Bits, KeyID) up to the template's generate()
        int idx = storage.createKey(SBConstants.normalizeAlgorithmConstant(18), 256, new byte[0]);
        byte[] keyId = storage.getKeys(idx).getKeyID();
        TElX509CertificateEx tpl = new TElX509CertificateEx();
        name(tpl.getSubjectRDN(), "Stored");
        name(tpl.getIssuerRDN(), "Stored");
        tpl.setKeyMaterial((TElPublicKeyMaterial) storage.getKeys(idx));
        tpl.setPreserveKeyMaterial(true);
        tpl.setPreferredHashAlgorithm(SBConstants.getHashAlgorithmBySigAlgorithm(18));
        // generate(18, 0) after its licence check
        tpl.FGenerate = true;
        tpl.setupAlgorithmIdentifiers(18);
        tpl.FGenKeyMaterial = tpl.FKeyMaterial;
        tpl.FKeyMaterial = null;
        tpl.finishGeneration();
        byte[] cert = der(tpl);
        TElCPParameters pars = new TElCPParameters();
        pars.add(TByteArrayConst.assign(SBCryptoProv.SB_KEYPROP_ID), keyId, (byte) 0);
        String id = storage.FContainer.addObject(TByteArrayConst.assign(SBCryptoProv.SB_OBJTYPE_X509CERTIFICATE), cert, 0, cert.length, pars);
        assertTrue(storage.createAndAddCertificateContext(id) >= 0);

        X509Certificate j = jdk(cert);
        j.verify(j.getPublicKey());
        assertEquals("SHA256WITHECDSA", j.getSigAlgName().toUpperCase());
    }

    @Test
    void eciesRejectsEveryAlgorithmWithItsTablesEmpty() {
        EElECIESCryptoError e = assertThrows(EElECIESCryptoError.class, () -> new TElECIESCrypto((TElCustomCryptoProvider) null));
        assertEquals("Unsupported encryption algorithm 28675", e.getMessage());
        assertFalse(TElECIESCrypto.isHashAlgorithmSupported(TElECIESCrypto.class, 28932));
        assertFalse(TElECIESCrypto.isMACAlgorithmSupported(TElECIESCrypto.class, 29443));
    }

    @Test
    void certificateEntriesRefuseWithoutLicence() {
        TElX509CertificateEx c = new TElX509CertificateEx();
        assertThrows(EElLicenseError.class, () -> c.generate(0, 32));
        assertThrows(EElLicenseError.class, () -> c.beginGenerate(0, 32));
        TElCertificateRequest r = new TElCertificateRequest();
        assertThrows(EElLicenseError.class, () -> r.generate(0, 1024, 8));
        assertThrows(EElLicenseError.class, () -> r.loadFromBuffer(new byte[]{0x30, 0}));
        assertThrows(EElLicenseError.class, r::validateSignature);
        assertThrows(EElLicenseError.class, () -> c.generate(r, new TElX509CertificateEx(), true));
        assertThrows(EElLicenseError.class, () -> new TElCertificateRevocationListEx().saveToBuffer(new byte[1][], c));
        TElAttributeCertificateEx ac = new TElAttributeCertificateEx();
        assertThrows(EElLicenseError.class, () -> ac.saveToStream(new TElMemoryStream()));
        assertThrows(EElLicenseError.class, () -> new TElUniversalCertStorageEx().createCertificate(new TElX509CertificateEx(), 256, new byte[0]));
    }
}
