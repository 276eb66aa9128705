package ObnoRix.PKI;

import static ObnoRix.PKI.CMSTest.*;
import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.*;

import java.security.MessageDigest;
import java.util.Date;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;

/**
 * The CAdES jobs through TElCAdESSignatureProcessor on messages signed through the CMS layer. A
 * root CA issues a CA that issues the signer and the TSA; each CA publishes a CRL, which the
 * caller hands the processor. Timestamps come from the TSP client stand-in; BouncyCastle reads
 * the tokens back.
 */
class CAdESTest {
    static final Party ROOT;
    static final Party CA;
    static final Party SIGNER;
    static final TElCustomTSPClient TSP = new TElCustomTSPClient();
    static final byte[] ROOT_CRL;
    static final byte[] CA_CRL;
    static final byte[] POLICY_ID = {0x2A, 0x03, 0x04, 0x05};
    /**
     * 32 bytes, the length of a SHA-256 digest; only the EPES level is built with it.
     */
    static final byte[] POLICY_HASH = new byte[32];

    static {
        try {
            ROOT = party("RSA", "Root CA", null, true, false);
            CA = party("RSA", "Issuing CA", ROOT, true, false);
            SIGNER = party("EC", "Signer", CA, false, false);
            TSP.setTSACertificate(party("RSA", "TSA", CA, false, true).cert);
            // The second argument names the party to revoke; null revokes nobody, while
            // revokedSignerIsNotValid passes the signer here instead.
            ROOT_CRL = crl(ROOT, null);
            CA_CRL = crl(CA, null);
        } catch (Exception e) {
            // A static initializer may not throw a checked exception, and the final fields must be
            // assigned or the class must fail to load, so the cause is wrapped.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A processor on Sig trusting the root, with the issuing CA and the CRLs given. */
    static TElCAdESSignatureProcessor processor(TElCMSSignature sig, byte[]... crls) {
        TElCAdESSignatureProcessor p = new TElCAdESSignatureProcessor(sig);
        p.setTrustedCertificates(storage(ROOT));
        // Only the root is trusted; the issuing CA certificate is handed over here so the chain
        // from the signer or the TSA up to the root can be built.
        p.getCustomRevocationInfo().getCertificates().add(CA.cert, false);
        for (byte[] der : crls) {
            p.getCustomRevocationInfo().getCRLs().add(crl(der));
        }
        return p;
    }

    /** A new signature created by Create, saved and opened again. */
    static TElCMSSignature created(Consumer<TElCAdESSignatureProcessor> create, byte[]... crls) {
        TElSignedCMSMessage m = newMessage(false);
        // The processor works on a fresh signature slot; its index from addSignature picks the
        // signature to pass it.
        create.accept(processor(m.getSignature(m.addSignature()), crls));
        // Saving and opening again makes every check run on the encoded message rather than on the
        // objects that built it.
        return open(save(m), null).getSignature(0);
    }

    static byte[] saved(TElCMSSignature sig) {
        return save(sig.getSignedCMSMessage());
    }

    /** The unsigned attribute Type of the saved signature's signer. */
    static Attribute unsigned(byte[] cms, ASN1ObjectIdentifier type) throws Exception {
        return bcSigner(cms, null).getUnsignedAttributes().get(type);
    }

    /** Reads each token of Attr with BouncyCastle, checks its TSA signature and that it stamps the
        SHA-256 hash of Stamped; returns the first token. */
    static TimeStampToken readTokens(Attribute attr, byte[] stamped) throws Exception {
        TimeStampToken first = null;
        for (ASN1Encodable v : attr.getAttrValues()) {
            TimeStampToken t = new TimeStampToken(ContentInfo.getInstance(v));
            // The TSA certificate is looked up by the token's signer ID; next() throws if the
            // token does not carry it.
            t.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build((org.bouncycastle.cert.X509CertificateHolder) t.getCertificates().getMatches(t.getSID()).iterator().next()));
            if (stamped != null) {
                // This holds only while the TSP client stamps with SHA-256; a null Stamped skips
                // the imprint check.
                assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(stamped), t.getTimeStampInfo().getMessageImprintDigest());
            }
            first = first == null ? t : first;
        }
        // Null if the attribute holds no values.
        return first;
    }

    // ---- create at each level

    @Test
    void createdAtEachLevelIsThatLevelAndValidates() throws Exception {
        // Each row pairs a create call with the predicate its result must meet; the negated checks
        // make sure a level is not reported as a higher or sibling one.
        Object[][] levels = {
            // createBaselineB is createBES, createBaselineT createT, createExtendedXL createXLType1
            {(Consumer<TElCAdESSignatureProcessor>) p -> p.createBES(SIGNER.cert), (Predicate<TElCAdESSignatureProcessor>) p -> p.isBES() && p.isBaselineB()},
            {(Consumer<TElCAdESSignatureProcessor>) p -> p.createEPES(SIGNER.cert, POLICY_ID, 28932, POLICY_HASH), (Predicate<TElCAdESSignatureProcessor>) p -> p.isEPES()},
            {(Consumer<TElCAdESSignatureProcessor>) p -> p.createT(SIGNER.cert, TSP), (Predicate<TElCAdESSignatureProcessor>) p -> p.isT() && p.isBaselineT()},
            {(Consumer<TElCAdESSignatureProcessor>) p -> p.createC(SIGNER.cert, TSP), (Predicate<TElCAdESSignatureProcessor>) p -> p.isC() && !p.isXL()},
            {(Consumer<TElCAdESSignatureProcessor>) p -> p.createXType1(SIGNER.cert, TSP, TSP), (Predicate<TElCAdESSignatureProcessor>) p -> p.isXType1() && !p.isXType2()},
            {(Consumer<TElCAdESSignatureProcessor>) p -> p.createXType2(SIGNER.cert, TSP, TSP), (Predicate<TElCAdESSignatureProcessor>) p -> p.isXType2() && !p.isXType1()},
            {(Consumer<TElCAdESSignatureProcessor>) p -> p.createXLType1(SIGNER.cert, TSP, TSP), (Predicate<TElCAdESSignatureProcessor>) p -> p.isXLType1(true) && p.isExtendedXL() && p.isTimestampedExtendedXL()},
            {(Consumer<TElCAdESSignatureProcessor>) p -> p.createXLType2(SIGNER.cert, TSP, TSP), (Predicate<TElCAdESSignatureProcessor>) p -> p.isXLType2(true)},
            {(Consumer<TElCAdESSignatureProcessor>) p -> p.createXLBase(SIGNER.cert, TSP), (Predicate<TElCAdESSignatureProcessor>) p -> p.isXL(true) && !p.isTimestampedXL()},
            {(Consumer<TElCAdESSignatureProcessor>) p -> p.createBaselineLT(SIGNER.cert, TSP), (Predicate<TElCAdESSignatureProcessor>) p -> p.isBaselineLT(true) && !p.isBaselineLTA()},
            {(Consumer<TElCAdESSignatureProcessor>) p -> p.createBaselineLTA(SIGNER.cert, TSP, TSP), (Predicate<TElCAdESSignatureProcessor>) p -> p.isBaselineLTA(true)},
            {(Consumer<TElCAdESSignatureProcessor>) p -> p.createExtendedA(SIGNER.cert, TSP, TSP), (Predicate<TElCAdESSignatureProcessor>) p -> p.isExtendedA(true)},
        };
        for (int i = 0; i < levels.length; i++) {
            // The rows are Object[] so the casts are unchecked.
            @SuppressWarnings("unchecked")
            TElCMSSignature sig = created((Consumer<TElCAdESSignatureProcessor>) levels[i][0], ROOT_CRL, CA_CRL);
            // A new processor over the reopened signature, so the level is read from what was
            // saved.
            TElCAdESSignatureProcessor p = processor(sig, ROOT_CRL, CA_CRL);
            @SuppressWarnings("unchecked")
            boolean is = ((Predicate<TElCAdESSignatureProcessor>) levels[i][1]).test(p);
            // The compatibility errors in the message tell which rule failed.
            assertTrue(is, "level " + i + " " + p.getCompatibilityErrors());
            assertEquals(TSBCAdESSignatureValidity.asvValid, p.validate(), "level " + i);
            // BouncyCastle verifies the signer independently of the processor.
            assertTrue(bcVerifies(saved(sig), null, SIGNER), "level " + i);
        }
    }

    // ---- upgrade and archive

    @Test
    void upgradesRaiseTheLevelAndTheArchiveTimestampCoversIt() throws Exception {
        // No CRLs: BES needs no revocation data; the upgrades below get them from the processor.
        TElCMSSignature sig = created(p -> p.createBES(SIGNER.cert));
        TElCAdESSignatureProcessor p = processor(sig, ROOT_CRL, CA_CRL);
        assertTrue(p.canUpgradeToT());
        p.upgradeToT(TSP);
        assertTrue(p.isT());
        byte[] signatureValue = bcSigner(saved(sig), null).getSignature();
        // The signature timestamp must stamp exactly the signer's signature value.
        readTokens(unsigned(saved(sig), PKCSObjectIdentifiers.id_aa_signatureTimeStampToken), signatureValue);
        p.upgradeToC();
        assertTrue(p.isC(true) && !p.isXL());
        p.upgradeToXLType2(TSP);
        assertTrue(p.isXLType2(true) && !p.isA());
        p.archive(TSP);

        sig = open(saved(sig), null).getSignature(0);
        // No CRLs this time: validation rests on the values the XL upgrade embedded, plus the CA
        // certificate the helper always adds.
        p = processor(sig);
        assertTrue(p.isXLType2() && p.isA(true), p.getCompatibilityErrors().toString());
        // Index 1 is the timestamp added by archive().
        assertEquals(TSBCMSTimestampType.cvtArchive3, sig.getValidationTimestamp(1).getTimestampType());
        // The archive attribute's tokens are read with null, so their TSA signatures are checked
        // but not their imprint.
        assertNotNull(readTokens(unsigned(saved(sig), new ASN1ObjectIdentifier("0.4.0.1733.2.4")), null));
        assertEquals(TSBCAdESSignatureValidity.asvValid, p.validate());

        // the baseline archive: its hash index lists the validation data, which alone validates
        TElCMSSignature lt = created(q -> q.createBaselineLT(SIGNER.cert, TSP), ROOT_CRL, CA_CRL);
        // A fresh processor without CRLs; archiving uses only what the LT signature carries.
        processor(lt).archiveBaseline(TSP);
        lt = open(saved(lt), null).getSignature(0);
        p = processor(lt);
        assertTrue(p.isBaselineLTA(true));
        assertEquals(TSBCAdESSignatureValidity.asvValid, p.validate(lt.getValidationTimestamp(0)));
        TElCMSSignature xl = created(q -> q.createXL(SIGNER.cert, TSP, TSP), ROOT_CRL, CA_CRL);
        p = processor(xl);
        p.archiveExtended(TSP);
        p = processor(open(saved(xl), null).getSignature(0));
        assertTrue(p.isExtendedA(true));
        assertEquals(TSBCAdESSignatureValidity.asvValid, p.validate());
    }

    // ---- validate and classify

    @Test
    void updateValidationInformationAndClassify() throws Exception {
        // T needs no CRLs; the processor below gets them for the validation data update.
        TElCMSSignature sig = created(p -> p.createT(SIGNER.cert, TSP));
        TElCAdESSignatureProcessor p = processor(sig, ROOT_CRL, CA_CRL);
        assertTrue(p.isT() && !p.isC());
        // Already at T, so upgrading to T is refused.
        assertTrue(p.canUpgradeToC() && p.canUpgradeToX() && p.canUpgradeToXL() && p.canUpgradeToA() && !p.canUpgradeToT());
        p.updateValidationInformation(true, true);
        // References and values are now in, but no timestamp covers them, so the XL is not the
        // timestamped kind.
        assertTrue(p.isC(true) && p.isXL(true) && !p.isTimestampedXL());
        // Reopened without CRLs: the embedded values alone must make it XL and valid.
        TElCAdESSignatureProcessor reopened = processor(open(saved(sig), null).getSignature(0));
        assertTrue(reopened.isXL(true), reopened.getCompatibilityErrors().toString());
        assertEquals(TSBCAdESSignatureValidity.asvValid, reopened.validate());
        // The certified time comes from the timestamp and must be a real one, later than the
        // epoch.
        assertTrue(reopened.getCertifiedSigningTime().after(new Date(0)));
    }

    // ---- rules

    @Test
    void revokedSignerIsNotValid() throws Exception {
        // A CRL from the issuing CA that lists the signer as revoked.
        byte[] revoking = crl(CA, SIGNER);
        // Creating at T needs no revocation data, so it succeeds; only validation with the
        // revoking CRL sees the revocation.
        TElCMSSignature sig = created(p -> p.createT(SIGNER.cert, TSP));
        assertEquals(TSBCAdESSignatureValidity.asvInvalid, processor(sig, ROOT_CRL, revoking).validate());
        TElSignedCMSMessage m = newMessage(false);
        EElCAdESSignatureProcessorError e = assertThrows(EElCAdESSignatureProcessorError.class,
            () -> processor(m.getSignature(m.addSignature()), ROOT_CRL, revoking).createC(SIGNER.cert, TSP));
        assertEquals(SBCAdES.SB_CADES_ERROR_VALIDATION_INFO_INCOMPLETE, e.getErrorCode());
    }

    @Test
    void policyHashThatDoesNotMatchFailsEPES() throws Exception {
        // A hash that appears once in the message, so it can be found and altered.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("the signature policy".getBytes());
        byte[] cms = saved(created(p -> p.createEPES(SIGNER.cert, POLICY_ID, 28932, hash)));
        // Flipping one bit of the stored policy hash keeps the message parseable as EPES but makes
        // the hash mismatch.
        cms[indexOf(cms, hash)] ^= 1;
        TElCAdESSignatureProcessor p = processor(open(cms, null).getSignature(0));
        assertTrue(p.isEPES());
        assertEquals(TSBCAdESSignatureValidity.asvInvalid, p.validate());
    }

    @Test
    void canUpgradeIsFalseWhereDataIsMissing() throws Exception {
        // an X signature without certificate and revocation values cannot take an archive v2
        TElCAdESSignatureProcessor p = processor(created(q -> q.createX(SIGNER.cert, TSP, TSP), ROOT_CRL, CA_CRL));
        // Archive v2 needs certificate and revocation values, which an X signature lacks; v3 is
        // switched off so that rule applies.
        p.setUseArchivalTimestampV3(false);
        assertTrue(p.isX() && !p.isXL());
        assertFalse(p.canUpgradeToA() || p.canUpgradeToExtendedA());
        assertThrows(EElCAdESSignatureProcessorError.class, () -> p.archive(TSP));
        // references whose revocation data is not at hand: C in form, not on a deep check
        TElCAdESSignatureProcessor c = processor(created(q -> q.createC(SIGNER.cert, TSP), ROOT_CRL, CA_CRL));
        assertTrue(c.isC());
        assertFalse(c.isC(true));
        assertTrue(c.getCompatibilityErrors().contains(TSBCAdESCompatibilityError.cerrMissingValidationElements));
    }
}
