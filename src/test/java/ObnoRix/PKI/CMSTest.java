package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UniversalString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * The CMS jobs through TElSignedCMSMessage / TElCMSSignature / TElSignedAndEnvelopedCMSMessage.
 * Keys and certificates come from BouncyCastle, which also reads every message back.
 */
class CMSTest {
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /** The validation option that checks the signer's chain. */
    static final short CHAIN = 2;
    static final byte[] DATA = "Content signed through the CMS layer".getBytes();

    /** A certificate with its private key: self-signed when Issuer is null. */
    static final class Party {
        TElX509Certificate cert;
        X509CertificateHolder holder;
        KeyPair keys;
        String sigAlg;
    }

    static Party party(String keyAlg, String cn, Party issuer, boolean ca, boolean tsa) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(keyAlg, BC);
        g.initialize(keyAlg.equals("RSA") ? 2048 : 256);
        Party p = new Party();
        p.keys = g.generateKeyPair();
        p.sigAlg = keyAlg.equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA";
        X500Name name = new X500Name("CN=" + cn);
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer == null ? name : issuer.holder.getSubject(),
            BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 86400000L),
            new Date(System.currentTimeMillis() + 86400000L), name, p.keys.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (tsa) {
            b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        }
        Party signer = issuer == null ? p : issuer;
        p.holder = b.build(new JcaContentSignerBuilder(signer.sigAlg).setProvider(BC).build(signer.keys.getPrivate()));
        p.cert = new TElX509Certificate(null);
        p.cert.loadFromBuffer(p.holder.getEncoded());
        p.cert.loadKeyFromBuffer(p.keys.getPrivate().getEncoded());
        return p;
    }

    static TElMemoryStream stream(byte[] b) {
        TElMemoryStream s = new TElMemoryStream();
        s.write(b, 0, b.length);
        s.setPosition(0);
        return s;
    }

    static byte[] save(TElCMSMessage m) {
        TElMemoryStream s = new TElMemoryStream();
        m.save(s);
        return bytes(s);
    }

    static byte[] bytes(TElMemoryStream s) {
        byte[] b = new byte[(int) s.getLength()];
        s.setPosition(0);
        s.read(b, 0, b.length);
        return b;
    }

    static TElSignedCMSMessage open(byte[] cms, byte[] detachedData) {
        TElSignedCMSMessage m = new TElSignedCMSMessage();
        m.open(stream(cms), detachedData == null ? null : stream(detachedData), cms.length,
            detachedData == null ? 0 : detachedData.length);
        return m;
    }

    static TElSignedCMSMessage newMessage(boolean detached) {
        TElSignedCMSMessage m = new TElSignedCMSMessage();
        m.createNew(DATA, 0, DATA.length);
        m.setDetached(detached);
        return m;
    }

    static byte[] signed(Party p, boolean detached) {
        TElSignedCMSMessage m = newMessage(detached);
        TElCMSSignature sig = m.getSignature(m.addSignature());
        sig.setSigningTime(new Date());
        sig.sign(p.cert, null);
        return save(m);
    }

    static SignerInformation bcSigner(byte[] cms, byte[] detachedData) throws Exception {
        CMSSignedData sd = detachedData == null ? new CMSSignedData(cms) : new CMSSignedData(new CMSProcessableByteArray(detachedData), cms);
        return sd.getSignerInfos().getSigners().iterator().next();
    }

    static boolean bcVerifies(byte[] cms, byte[] detachedData, Party p) throws Exception {
        return bcSigner(cms, detachedData).verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(p.holder));
    }

    static TElMemoryCertStorage storage(Party... parties) {
        TElMemoryCertStorage s = new TElMemoryCertStorage();
        for (Party p : parties) {
            s.add(p.cert, true);
        }
        return s;
    }

    /** A CRL of Issuer, numbered as RFC 5280 asks, listing Revoked when it is given. */
    static byte[] crl(Party issuer, Party revoked) throws Exception {
        Date past = new Date(System.currentTimeMillis() - 60000);
        X509v2CRLBuilder b = new X509v2CRLBuilder(issuer.holder.getSubject(), past);
        b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(7)));
        if (revoked != null) {
            b.addCRLEntry(revoked.holder.getSerialNumber(), past, CRLReason.keyCompromise);
        }
        return b.build(new JcaContentSignerBuilder(issuer.sigAlg).setProvider(BC).build(issuer.keys.getPrivate())).getEncoded();
    }

    /** A CRL read from its DER form. */
    static TElAbstractCRL crl(byte[] der) {
        TElAbstractCRL c = new TElAbstractCRL(null);
        assertEquals(0, c.loadFromBuffer(der, 0, der.length));
        return c;
    }

    /** validate(Validator, Options) with the validator trusting Root and knowing the CRLs given. */
    static TSBCMSAdvancedSignatureValidity validateWith(byte[] cms, Party root, byte[]... crls) {
        TElX509CertificateValidator v = new TElX509CertificateValidator();
        v.addTrustedCertificates(storage(root));
        TElMemoryCRLStorage crlStorage = new TElMemoryCRLStorage();
        for (byte[] der : crls) {
            crlStorage.add(crl(der));
        }
        v.addKnownCRLs(crlStorage);
        return open(cms, null).getSignature(0).validate(v, CHAIN);
    }

    // ---- sign (RSA attached, EC detached), signing time and signing certificate included

    @Test
    void signAttachedAndDetachedReadByBouncyCastle() throws Exception {
        for (Party p : new Party[]{party("RSA", "RSA signer", null, false, false), party("EC", "EC signer", null, false, false)}) {
            boolean detached = p.sigAlg.endsWith("ECDSA");
            byte[] cms = signed(p, detached);
            assertTrue(bcVerifies(cms, detached ? DATA : null, p), p.sigAlg);
            SignerInformation si = bcSigner(cms, detached ? DATA : null);
            assertNotNull(si.getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_signingTime));
            assertNotNull(si.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificate));
            if (!detached) {
                assertArrayEquals(DATA, (byte[]) new CMSSignedData(cms).getSignedContent().getContent());
            }
        }
    }

    @Test
    void signerLocationInUniversalStringIsReadByBouncyCastle() throws Exception {
        TElSignedCMSMessage m = newMessage(false);
        TElCMSSignature sig = m.getSignature(m.addSignature());
        sig.getSignerLocation().setIncluded(true);
        sig.getSignerLocation().getCountryName().setValue("DE");
        sig.getSignerLocation().getCountryName().setEncoding(TSBASN1DirectoryStringEncoding.dseUniversalString);
        sig.sign(party("EC", "Signer", null, false, false).cert, null);
        byte[] cms = save(m);
        ASN1Sequence location = ASN1Sequence.getInstance(bcSigner(cms, null).getSignedAttributes()
            .get(PKCSObjectIdentifiers.id_aa_ets_signerLocation).getAttrValues().getObjectAt(0));
        ASN1Encodable country = ((ASN1TaggedObject) location.getObjectAt(0)).getExplicitBaseObject();
        assertArrayEquals("DE".getBytes("UTF-32BE"), ASN1UniversalString.getInstance(country).getOctets());
        assertEquals("DE", open(cms, null).getSignature(0).getSignerLocation().getCountryName().getValue());
    }

    // ---- open and validate, the chain through the validator

    @Test
    void openAndValidateAgainstTrustedRoot() throws Exception {
        Party root = party("RSA", "Root CA", null, true, false);
        Party leaf = party("EC", "Leaf", root, false, false);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC)
            .build(leaf.sigAlg, leaf.keys.getPrivate(), new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(leaf.holder)));
        gen.addCertificate(leaf.holder);
        byte[] bcSigned = gen.generate(new CMSProcessableByteArray(DATA), true).getEncoded();

        assertEquals(TSBCMSSignatureValidity.csvValid, open(bcSigned, null).getSignature(0).validate());
        assertEquals(TSBCMSAdvancedSignatureValidity.casvValid, validateWith(bcSigned, root));
    }

    // ---- countersignature, timestamps, validation data

    @Test
    void countersignTimestampAndValidationData() throws Exception {
        Party signer = party("RSA", "Signer", null, false, false);
        Party counter = party("EC", "Countersigner", null, false, false);
        TElCustomTSPClient tsp = new TElCustomTSPClient();
        tsp.setTSACertificate(party("RSA", "TSA", null, false, true).cert);

        TElSignedCMSMessage m = newMessage(false);
        TElCMSSignature sig = m.getSignature(m.addSignature());
        sig.setSigningTime(new Date());
        assertEquals(0, sig.addContentTimestamp(tsp));
        sig.sign(signer.cert, null);
        sig.getCountersignature(sig.addCountersignature()).sign(counter.cert, null);
        assertEquals(0, sig.addTimestamp(tsp));
        sig.addCompleteValidationData(storage(signer), new TElMemoryCRLStorage(), new ArrayList(), false);
        byte[] cms = save(m);
        assertTrue(bcVerifies(cms, null, signer));

        TElSignedCMSMessage reopened = open(cms, null);
        TElCMSSignature s = reopened.getSignature(0);
        assertEquals(1, s.getCountersignatureCount());
        assertEquals(TSBCMSSignatureValidity.csvValid, s.getCountersignature(0).validate());
        assertTrue(s.getTimestamp(0).validate());
        assertTrue(s.getContentTimestamp(0).validate());
        assertTrue(s.addValidationTimestamp(tsp, TSBCMSTimestampType.cvtESC) >= 0);
        TElCMSSignature again = open(save(reopened), null).getSignature(0);
        assertEquals(TSBCMSTimestampType.cvtESC, again.getValidationTimestamp(0).getTimestampType());
        assertTrue(again.getValidationTimestamp(0).validate());
        assertEquals(TSBCMSSignatureValidity.csvValid, again.validate());
    }

    // ---- remote and asynchronous signing

    @Test
    void remoteAndAsynchronousSigning() throws Exception {
        Party ec = party("EC", "Remote EC signer", null, false, false);
        TElSignedCMSMessage m = newMessage(false);
        TElCMSSignature sig = m.getSignature(m.addSignature());
        sig.setSigningTime(new Date());
        TElX509Certificate publicOnly = new TElX509Certificate(null);
        publicOnly.loadFromBuffer(ec.holder.getEncoded());
        sig.signRemote(publicOnly, new TSBCMSRemoteSignCallback((sender, param, hash, signedHash) -> {
            try {
                Signature s = Signature.getInstance("NONEwithECDSA", BC);
                s.initSign(ec.keys.getPrivate());
                s.update(hash);
                signedHash[0] = s.sign();
                return true;
            } catch (Exception e) {
                return false;
            }
        }), null, null);
        assertTrue(bcVerifies(save(m), null, ec));

        Party rsa = party("RSA", "Async signer", null, false, false);
        TElSignedCMSMessage pending = newMessage(false);
        TElCMSSignature a = pending.getSignature(pending.addSignature());
        a.setSigningTime(new Date());
        TElDCAsyncState[] state = new TElDCAsyncState[1];
        a.initiateAsyncSign(rsa.cert, null, state);
        byte[] pendingCms = save(pending);

        // the remote side: sign the hash of the request and answer with the signature
        TElDCAsyncState remote = new TElDCAsyncState();
        remote.loadFromBuffer(state[0].saveToBuffer());
        TElDCOperationRequestMessage req = (TElDCOperationRequestMessage) remote.getMessages().getMessage(0);
        byte[] tbs = !req.FIncludeHashAlgID ? req.FSource : new DigestInfo(new AlgorithmIdentifier(
            ASN1ObjectIdentifier.fromContents(SBConstants.getOIDByHashAlgorithm(req.FHashAlgorithm)), DERNull.INSTANCE), req.FSource).getEncoded("DER");
        Signature raw = Signature.getInstance("NONEwithRSA", BC);
        raw.initSign(rsa.keys.getPrivate());
        raw.update(tbs);
        TElDCOperationResponseMessage resp = new TElDCOperationResponseMessage();
        resp.FOperation = req.FOperation;
        resp.FOperationResult = raw.sign();
        resp.FOriginalMessage = req;
        resp.getKeysRDN().add(TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_SIGNING_CERTIFICATE), rsa.cert.FPData, (byte) 0);
        remote.getMessages().add(resp);
        TElDCAsyncState back = new TElDCAsyncState();
        back.loadFromBuffer(remote.saveToBuffer());

        TElSignedCMSMessage completed = open(pendingCms, null);
        completed.getSignature(0).completeAsyncSign(back);
        assertTrue(bcVerifies(save(completed), null, rsa));
    }

    // ---- signed and enveloped

    @Test
    void signedAndEnvelopedToRSARecipient() throws Exception {
        Party signer = party("RSA", "S&E signer", null, false, false);
        Party recipient = party("RSA", "Recipient", null, false, false);
        TElX509Certificate recipientPublic = new TElX509Certificate(null);
        recipientPublic.loadFromBuffer(recipient.holder.getEncoded());

        for (byte[] content : new byte[][]{DATA, new byte[0]}) {
            TElSignedAndEnvelopedCMSMessage m = new TElSignedAndEnvelopedCMSMessage();
            m.createNew(content, 0, content.length);
            TElMemoryCertStorage recipients = new TElMemoryCertStorage();
            recipients.add(recipientPublic, false);
            m.setRecipients(recipients);
            TElCMSSignature sig = m.getSignature(m.addSignature());
            sig.setSigningTime(new Date());
            sig.sign(signer.cert, null);
            byte[] cms = save(m);
            assertEquals(content.length == 0 ? 0 : -1, indexOf(cms, content), "content is encrypted");

            TElSignedAndEnvelopedCMSMessage opened = new TElSignedAndEnvelopedCMSMessage();
            opened.setRecipients(storage(recipient));
            opened.open(stream(cms), null, cms.length, 0);
            byte[] plain = new byte[(int) opened.getContent().getSize()];
            opened.getContent().read(plain, 0, plain.length, 0);
            assertArrayEquals(content, plain);
            assertEquals(TSBCMSSignatureValidity.csvValid, opened.getSignature(0).validate());
        }
    }

    // ---- rules the jobs rest on

    @Test
    void tamperedContentOrSignatureFails() throws Exception {
        Party p = party("RSA", "Signer", null, false, false);
        byte[] cms = signed(p, false);
        byte[] content = cms.clone();
        content[indexOf(content, DATA)] ^= 1;
        assertNotEquals(TSBCMSSignatureValidity.csvValid, open(content, null).getSignature(0).validate());
        byte[] signature = bcSigner(cms, null).getSignature();
        byte[] badSig = cms.clone();
        badSig[indexOf(badSig, signature) + 10] ^= 1;
        assertEquals(TSBCMSSignatureValidity.csvInvalid, open(badSig, null).getSignature(0).validate());
        byte[] detached = signed(p, true);
        byte[] other = DATA.clone();
        other[0] ^= 1;
        assertNotEquals(TSBCMSSignatureValidity.csvValid, open(detached, other).getSignature(0).validate());
    }

    @Test
    void signingWithoutPrivateKeyIsRefused() throws Exception {
        Party p = party("RSA", "Signer", null, false, false);
        TElX509Certificate publicOnly = new TElX509Certificate(null);
        publicOnly.loadFromBuffer(p.holder.getEncoded());
        TElSignedCMSMessage m = newMessage(false);
        EElCMSError e = assertThrows(EElCMSError.class, () -> m.getSignature(m.addSignature()).sign(publicOnly, null));
        assertEquals(9249, e.getErrorCode());
    }

    @Test
    void chainMustReachTrustedRootAndSignerMustNotBeRevoked() throws Exception {
        Party root = party("RSA", "Root CA", null, true, false);
        Party leaf = party("RSA", "Leaf", root, false, false);
        byte[] cms = signed(leaf, false);
        assertNotEquals(TSBCMSAdvancedSignatureValidity.casvValid, validateWith(cms, party("RSA", "Other root", null, true, false)));
        assertEquals(TSBCMSAdvancedSignatureValidity.casvCertificateRevoked, validateWith(cms, root, crl(root, leaf)));
        // the references of complete validation data match the CRL they were made from
        TElSignedCMSMessage m = newMessage(false);
        TElCMSSignature sig = m.getSignature(m.addSignature());
        sig.sign(leaf.cert, storage(root));
        TElMemoryCRLStorage crls = new TElMemoryCRLStorage();
        crls.add(crl(crl(root, null)));
        sig.addCompleteValidationDataItem(null, crls, new ArrayList(), false);
        assertEquals(TSBCMSAdvancedSignatureValidity.casvValid, sig.validate((short) (CHAIN | 8))); // 8: revocation from the refs
    }

    static int indexOf(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
