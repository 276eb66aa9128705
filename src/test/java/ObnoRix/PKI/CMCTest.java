package ObnoRix.PKI;

import static ObnoRix.PKI.CMSTest.party;
import static ObnoRix.PKI.CMSTest.storage;
import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.*;
import ObnoRix.PKI.CMSTest.Party;

import java.io.File;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cmc.CMCObjectIdentifiers;
import org.bouncycastle.asn1.cmc.PKIData;
import org.bouncycastle.asn1.cmc.PKIResponse;
import org.bouncycastle.asn1.cmc.TaggedAttribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.crmf.CertificateRequestMessageBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

/**
 * CMC Full PKI Requests and Responses through TElFullPKIRequest / TElFullPKIResponse. BouncyCastle
 * reads what they write. PKCS#10 requests are saved and loaded by TElCertificateRequest, whose
 * saveToBuffer / loadFromBuffer check the licence, so the requests here are CRMF messages.
 */
class CMCTest {
    static final byte[] NONCE = "sender nonce".getBytes();
    static final byte[] IDENTIFICATION = "requester@example.org".getBytes();
    static final byte[] OTHER_TYPE = oid("1.3.6.1.4.1.99999.1");

    static byte[] oid(String dotted) {
        try {
            byte[] der = new ASN1ObjectIdentifier(dotted).getEncoded();
            // Drops the tag and the one-byte length, leaving the content octets; the data OID
            // encodes as 06 09 and nine content bytes, giving 9 bytes. A content of 128 bytes or
            // more would have a longer length and be cut wrongly.
            return Arrays.copyOfRange(der, 2, der.length);
        } catch (java.io.IOException e) {
            // getEncoded declares IOException; it is rethrown unchecked so a static field
            // initializer can call this.
            throw new IllegalStateException(e);
        }
    }

    static byte[] der(Object o) throws Exception {
        // Throws ClassCastException for anything that is not a BouncyCastle ASN1Encodable.
        return ((org.bouncycastle.asn1.ASN1Encodable) o).toASN1Primitive().getEncoded();
    }

    /** A CRMF CertReqMsg for the party's key. */
    static byte[] crmf(Party p) throws Exception {
        // With RA-verified proof of possession no signature goes in, so building again for the
        // same key yields the same bytes, which later checks compare against.
        return new CertificateRequestMessageBuilder(java.math.BigInteger.ONE)
            .setPublicKey(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(p.keys.getPublic().getEncoded()))
            .setSubject(new X500Name("CN=Requested")).setProofOfPossessionRaVerified().build().getEncoded();
    }

    /** new + addControlAttribute (transaction id, sender nonce, identification), addCMS,
        addOtherMsg, and a CRMF request in the request sequence. */
    static TElFullPKIRequest request(Party p) throws Exception {
        TElFullPKIRequest r = new TElFullPKIRequest();
        TElTransactionIdentifierAttribute tid = new TElTransactionIdentifierAttribute();
        tid.setTransactionId(4711);
        // addControlAttribute returns the index in adding order; the tests read the controls back
        // at 0, 1 and 2.
        assertEquals(0, r.addControlAttribute(tid));
        TElSenderNonceAttribute nonce = new TElSenderNonceAttribute();
        nonce.setNonce(NONCE);
        assertEquals(1, r.addControlAttribute(nonce));
        TElIdentificationAttribute ident = new TElIdentificationAttribute();
        ident.setContent(IDENTIFICATION);
        assertEquals(2, r.addControlAttribute(ident));
        // The CMS and other-message sequences are indexed on their own, so each starts at 0.
        assertEquals(0, r.addCMS(der(new DEROctetString(NONCE)), oid(CMSObjectIdentifiers.data.getId())));
        assertEquals(0, r.addOtherMsg(der(new ASN1Integer(99)), OTHER_TYPE));
        TElTaggedRequest crmf = new TElTaggedRequest();
        crmf.setCertReqMsg(crmf(p));
        // The CRMF request is request 0; the parse test reads it back at that index.
        r.FPKIData.getReqSequence().add(crmf);
        return r;
    }

    /** saveToBuffer's two calls: the size, then the bytes. (Both sign, so the signers here are
        RSA: an ECDSA signature's length varies, and a longer second one would not fit.) */
    static byte[] save(java.util.function.BiPredicate<byte[], TSBInteger> saveToBuffer) {
        TSBInteger size = new TSBInteger();
        // The empty buffer is too small, so the call returns false and only reports the size
        // needed.
        assertFalse(saveToBuffer.test(new byte[0], size));
        byte[] b = new byte[size.value];
        assertTrue(saveToBuffer.test(b, size));
        // The second signing may come out shorter; size then holds the bytes written and the copy
        // drops the unused tail.
        return Arrays.copyOf(b, size.value);
    }

    static byte[] save(TElFullPKIRequest r) {
        return save((b, size) -> r.saveToBuffer(b, 0, size));
    }

    /** Every signer of the SignedData verifies with its party's public key. (The classes leave the
        signing time unset, so the signatures carry 1899-12-30, before any certificate's validity.) */
    static CMSSignedData bcVerified(byte[] cms, ASN1ObjectIdentifier contentType, Party... signers) throws Exception {
        CMSSignedData sd = new CMSSignedData(cms);
        assertEquals(contentType.getId(), sd.getSignedContentTypeOID());
        // Signers are matched to the parties by position, so the order given to
        // setSigningCertificates must be kept.
        assertEquals(signers.length, sd.getSignerInfos().size());
        int i = 0;
        for (SignerInformation si : sd.getSignerInfos().getSigners()) {
            // Verifying with the bare public key skips the certificate validity check, which the
            // signing time would fail.
            assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(CMSTest.BC).build(signers[i++].keys.getPublic())));
        }
        return sd;
    }

    static byte[] bcDecrypted(byte[] enveloped, Party recipient) throws Exception {
        // Only the first recipient is tried; every envelope here has one.
        return new CMSEnvelopedData(enveloped).getRecipientInfos().getRecipients().iterator().next()
            .getContent(new JceKeyTransEnvelopedRecipient(recipient.keys.getPrivate()).setProvider(CMSTest.BC));
    }

    // ---- build, sign with the signing certificates, once encrypt; buffer, file

    @Test
    void buildSignedAndEncryptedRequestReadByBouncyCastle() throws Exception {
        Party rsa = party("RSA", "RSA requester", null, false, false);
        Party rsa2 = party("RSA", "Second requester", null, false, false);
        Party ra = party("RSA", "Registration authority", null, false, false);
        // The request carries rsa2's key and is signed by both parties.
        TElFullPKIRequest r = request(rsa2);
        r.setSigningCertificates(storage(rsa, rsa2));

        byte[] cms = save(r);
        PKIData pd = PKIData.getInstance(bcVerified(cms, CMCObjectIdentifiers.id_cct_PKIData, rsa, rsa2).getSignedContent().getContent());
        TaggedAttribute[] controls = pd.getControlSequence();
        assertEquals(3, controls.length);
        assertEquals(CMCObjectIdentifiers.id_cmc_transactionId, controls[0].getAttrType());
        assertEquals(4711, ASN1Integer.getInstance(controls[0].getAttrValues().getObjectAt(0)).intValueExact());
        assertEquals(CMCObjectIdentifiers.id_cmc_senderNonce, controls[1].getAttrType());
        assertEquals(CMCObjectIdentifiers.id_cmc_identification, controls[2].getAttrType());
        assertArrayEquals(crmf(rsa2), der(pd.getReqSequence()[0].getValue()));
        assertEquals(1, pd.getCmsSequence().length);
        assertEquals(1, pd.getOtherMsgSequence().length);

        // saveToFile writes through saveToStream
        File f = File.createTempFile("cmc", ".req");
        // The file is removed only when the JVM exits.
        f.deleteOnExit();
        r.saveToFile(f.getPath());
        bcVerified(java.nio.file.Files.readAllBytes(f.toPath()), CMCObjectIdentifiers.id_cct_PKIData, rsa, rsa2);

        // From now on saveToBuffer wraps the signed message in EnvelopedData for ra.
        r.setEncryptionCertificates(storage(ra));
        byte[] enc = save(r);
        assertEquals(CMSObjectIdentifiers.envelopedData, new CMSEnvelopedData(enc).toASN1Structure().getContentType());
        // The decrypted content is the same two-signer PKIData.
        bcVerified(bcDecrypted(enc, ra), CMCObjectIdentifiers.id_cct_PKIData, rsa, rsa2);
    }

    // ---- parse, plain and encrypted, with OnSignature per signature

    @Test
    void parseRequestPlainAndEncrypted() throws Exception {
        Party rsa = party("RSA", "RSA requester", null, false, false);
        Party rsa2 = party("RSA", "Second requester", null, false, false);
        Party ra = party("RSA", "Registration authority", null, false, false);
        TElFullPKIRequest r = request(rsa2);
        TElExternallyDefinedCertificationRequest external = new TElExternallyDefinedCertificationRequest();
        external.setBodyPartId(7);
        external.setMessageType(OTHER_TYPE);
        external.setMessageValue(der(new ASN1Integer(99)));
        TElTaggedRequest otherReq = new TElTaggedRequest();
        otherReq.setExternallyDefinedCertificationRequest(external);
        // The external request becomes request 1, after the CRMF one.
        r.FPKIData.getReqSequence().add(otherReq);
        r.setSigningCertificates(storage(rsa, rsa2));
        byte[] plain = save(r);
        // The same request saved again, now encrypted; the plain bytes were taken before.
        r.setEncryptionCertificates(storage(ra));
        byte[] enc = save(r);
        File f = File.createTempFile("cmc", ".req");
        f.deleteOnExit();
        java.nio.file.Files.write(f.toPath(), enc);

        // loadFromFile reads through loadFromStream into loadFromBuffer
        for (boolean encrypted : new boolean[]{false, true}) {
            TElFullPKIRequest l = new TElFullPKIRequest();
            int[] seen = {0};
            // The handler counts each call and always returns true, accepting every signature.
            l.setOnSignature(new TSBFullPKISignatureEvent((sender, sig) -> ++seen[0] > 0));
            // Set in both rounds; the encrypted round needs ra to open the envelope.
            l.setEncryptionCertificates(storage(ra));
            if (encrypted) {
                l.loadFromFile(f.getPath());
            } else {
                l.loadFromBuffer(plain, 0, plain.length);
            }
            // One event per signer: rsa and rsa2.
            assertEquals(2, seen[0]);
            assertEquals(3, l.getControlAttributeCount());
            assertEquals(4711, ((TElTransactionIdentifierAttribute) l.getControlAttribute(0)).getTransactionId());
            assertArrayEquals(NONCE, ((TElSenderNonceAttribute) l.getControlAttribute(1)).getNonce());
            assertArrayEquals(IDENTIFICATION, ((TElIdentificationAttribute) l.getControlAttribute(2)).getContent());
            assertEquals(1, l.getCMSCount());
            assertArrayEquals(oid(CMSObjectIdentifiers.data.getId()), l.getCMS(0).getContentType());
            assertArrayEquals(der(new DEROctetString(NONCE)), l.getCMS(0).getContent());
            assertEquals(1, l.getOtherMessageCount());
            assertArrayEquals(OTHER_TYPE, l.getOtherMessage(0).getMsgType());
            assertArrayEquals(der(new ASN1Integer(99)), l.getOtherMessage(0).getMsgValue());
            assertEquals(2, l.getRequestCount());
            // getRequest yields null for the CRMF entry; it is read through the tagged request
            // below.
            assertNull(l.getRequest(0));
            TElTaggedRequest other = (TElTaggedRequest) l.FPKIData.getReqSequence().getItem(1);
            assertEquals(TSBTaggedRequestType.trtExternal, other.getRequestType());
            assertEquals(7, other.getExternallyDefinedCertificationRequest().getBodyPartId());
            TElTaggedRequest t = (TElTaggedRequest) l.FPKIData.getReqSequence().getItem(0);
            assertEquals(TSBTaggedRequestType.trtCRMF, t.getRequestType());
            // Cloned before the tag byte is rewritten.
            byte[] crmf = t.getCertReqMsg().clone(); // the CertReqMsg, tagged [1] as it is carried
            assertEquals((byte) 0xA1, crmf[0]);
            // Replacing the [1] tag by SEQUENCE leaves the length untouched, restoring the bare
            // CertReqMsg that crmf() builds.
            crmf[0] = 0x30;
            assertArrayEquals(crmf(rsa2), crmf);
        }
    }

    // ---- Full PKI Response with a status-info attribute and an issued certificate

    @Test
    void responseRoundTrip() throws Exception {
        Party ca = party("RSA", "CA", null, true, false);
        // The issued certificate may be EC; only the response signer must be RSA.
        Party issued = party("EC", "Issued", ca, false, false);
        TElFullPKIResponse r = new TElFullPKIResponse();
        TElCMCStatusInfoAttribute status = new TElCMCStatusInfoAttribute();
        status.setCMCStatus(SBCMC.SB_CMC_STATUS_SUCCESS);
        // A status info attribute without a body list is refused when added.
        status.setBodyList(new int[]{1});
        status.setStatusString("issued");
        assertEquals(0, r.addControlAttribute(status));
        r.getIssuedCertificates().add(issued.cert, false);
        r.setSigningCertificates(storage(ca));
        byte[] cms = save((b, size) -> r.saveToBuffer(b, 0, size));

        CMSSignedData sd = bcVerified(cms, CMCObjectIdentifiers.id_cct_PKIResponse, ca);
        PKIResponse pr = PKIResponse.getInstance(sd.getSignedContent().getContent());
        assertEquals(1, pr.getControlSequence().size());
        // getMatches(null) returns every certificate in the SignedData.
        assertTrue(sd.getCertificates().getMatches(null).contains(issued.holder));

        TElFullPKIResponse l = new TElFullPKIResponse();
        l.loadFromBuffer(cms, 0, cms.length);
        TElCMCStatusInfoAttribute back = (TElCMCStatusInfoAttribute) l.getControlAttribute(0);
        assertEquals(SBCMC.SB_CMC_STATUS_SUCCESS, back.getCMCStatus());
        assertArrayEquals(new int[]{1}, back.getBodyList());
        assertEquals("issued", back.getStatusString());
        assertTrue(l.getIssuedCertificates().indexOf(issued.cert) >= 0);
    }

    // ---- licence: PKCS#10 requests (and so the main-request path to caGenerate) refuse

    @Test
    void pkcs10RequestRefusesWithoutLicence() {
        TElFullPKIRequest simple = TElFullPKIRequest.createSimpleRequest(TElFullPKIRequest.class, new TElCertificateRequest());
        // Encoding the PKIData saves the request through TElCertificateRequest.saveToBuffer, which
        // checks the licence before the dummy signer would be issued by caGenerate (which checks
        // it too); the signing-certificates path with a PKCS#10 request refuses the same way.
        assertThrows(EElLicenseError.class, () -> simple.saveToBuffer(new byte[0], 0, new TSBInteger()));
    }

    // ---- rules

    static TElAlgorithmIdentifier alg(int id) {
        return TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, id);
    }

    static TElGeneralName directoryName(String cn) {
        TElGeneralName n = new TElGeneralName();
        CertificateTest.name(n.getDirectoryName(), cn);
        return n;
    }

    static TElRelativeDistinguishedName rdn(String cn) {
        TElRelativeDistinguishedName n = new TElRelativeDistinguishedName();
        CertificateTest.name(n, cn);
        return n;
    }

    static byte[] encoded(TElControlAttribute a) {
        return save((b, size) -> a.saveToBuffer(b, 0, size));
    }

    @Test
    void controlAttributesOfEachKindRoundTrip() throws Exception {
        Party p = party("RSA", "Requester", null, false, false);
        // A whole number of seconds, so time encodings lose nothing and the value compares equal
        // after loading.
        java.util.Date time = new java.util.Date(1700000000000L);
        // Only compared as it round-trips; its bytes carry no meaning here.
        byte[] hash = new byte[20];
        java.util.List<TElControlAttribute> attrs = new java.util.ArrayList<>();

        TElRecipientNonceAttribute nonce = new TElRecipientNonceAttribute(); // one OCTET STRING
        nonce.setNonce(NONCE);
        TElAuthenticatedDataAttribute auth = new TElAuthenticatedDataAttribute(); // one INTEGER
        auth.setAuthPublish(7);
        TElBatchRequestsAttribute batch = new TElBatchRequestsAttribute(); // SEQUENCE OF INTEGER
        batch.setBodyPartList(new int[]{1, 2, 3});
        TElLraPopWitnessAttribute lra = new TElLraPopWitnessAttribute();
        lra.setBodyPartId(2);
        lra.setBodyIds(new int[]{4, 5});
        TElCMCStatusInfoAttribute failed = new TElCMCStatusInfoAttribute();
        failed.setCMCStatus(SBCMC.SB_CMC_STATUS_FAILED);
        failed.setBodyList(new int[]{1, 2});
        failed.setHasFailInfo(true);
        failed.setFailInfo(SBCMC.SB_CMC_FAIL_INFO_BAD_REQUEST);
        TElCMCStatusInfoV2Attribute pending = new TElCMCStatusInfoV2Attribute();
        pending.setCMCStatus(SBCMC.SB_CMC_STATUS_PENDING);
        pending.FBodyList.add(new TElBodyPartPath(new int[]{1, 2}));
        pending.setHasPendInfo(true);
        pending.setPendInfo(new TElPendInfo());
        pending.getPendInfo().setPendToken(NONCE);
        pending.getPendInfo().setPendTime(time);
        TElControlProcessedAttribute processed = new TElControlProcessedAttribute();
        processed.addBodyPartReference(new TElBodyPartID(3));
        processed.addBodyPartReference(new TElBodyPartPath(new int[]{1, 4}));
        TElGetCertificateAttribute getCert = new TElGetCertificateAttribute();
        getCert.setIssuerName(directoryName("CA"));
        getCert.setSerialNumber(42);
        TElConfirmCertAcceptanceAttribute confirm = new TElConfirmCertAcceptanceAttribute();
        confirm.setIssuerName(directoryName("CA"));
        confirm.setSerialNumber(43);
        TElGetCRLAttribute getCrl = new TElGetCRLAttribute();
        getCrl.setIssuerName(rdn("CA"));
        getCrl.setCRLName(directoryName("CRL"));
        getCrl.setTime(time);
        // 258, bits 1 and 8, checked again after loading.
        getCrl.setReasons((1 << 1) | (1 << 8));
        TElRevocationRequestAttribute revoke = new TElRevocationRequestAttribute();
        revoke.setIssuerName(rdn("CA"));
        revoke.setSerialNumber(44);
        revoke.setReason(1);
        revoke.setInvalidityDate(time);
        revoke.setSharedSecret(NONCE);
        revoke.setComment("key lost");
        TElAddExtensionsAttribute addExt = new TElAddExtensionsAttribute();
        addExt.setPKIDataReference(0);
        addExt.setCertReferences(new int[]{1});
        TElModCertificationRequestAttribute modify = new TElModCertificationRequestAttribute();
        modify.getPKIDataReference().setBodyPartPath(new int[]{1});
        modify.setCertReferences(new int[]{1, 2});
        modify.setReplace(false);
        TElOptionalValidity validity = new TElOptionalValidity();
        validity.setNotBefore(time);
        validity.setNotAfter(new java.util.Date(2600000000000L)); // after 2050: GeneralizedTime
        modify.getCertTemplate().setValidity(validity);
        modify.getCertTemplate().setSubject(rdn("Subject"));
        modify.getCertTemplate().getSubjectPublicKeyInfo().setAlgorithm(alg(0));
        modify.getCertTemplate().getSubjectPublicKeyInfo().setPublicKey(
            org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(p.keys.getPublic().getEncoded()).getPublicKeyData().getBytes());
        modify.getCertTemplate().getExtensions().setIncluded(2); // subject key identifier, not critical
        modify.getCertTemplate().getExtensions().getSubjectKeyIdentifier().setKeyIdentifier(NONCE);
        TElIdentityProofV2Attribute proof = new TElIdentityProofV2Attribute();
        proof.setHashAlgID(alg(28932));
        proof.setMacAlgID(alg(29443));
        proof.setWitness(hash);
        TElPopLinkWitnessV2Attribute link = new TElPopLinkWitnessV2Attribute();
        link.setKeyGenAlgID(alg(28929));
        link.setMacAlgID(alg(29441));
        link.setWitness(hash);
        TElDecryptedPopAttribute decrypted = new TElDecryptedPopAttribute();
        decrypted.setBodyPartId(1);
        decrypted.setPOPAlgID(alg(29441));
        decrypted.setPOP(hash);
        TElEncryptedPopAttribute encrypted = new TElEncryptedPopAttribute();
        encrypted.setRequest(new TElTaggedRequest());
        encrypted.getRequest().setCertReqMsg(crmf(p));
        encrypted.setCMS(new TElContentInfo());
        encrypted.getCMS().setContentType(oid(CMSObjectIdentifiers.data.getId()));
        encrypted.getCMS().setContent(der(new DEROctetString(NONCE)));
        encrypted.setPOPAlgID(alg(29441));
        encrypted.setWitnessAlgID(alg(28929));
        encrypted.setWitness(hash);
        TElPublishTrustAnchorsAttribute anchors = new TElPublishTrustAnchorsAttribute();
        anchors.setSeqNumber(5);
        anchors.setHashAlgorithm(alg(28929));
        anchors.setAnchorHashes(new byte[][]{hash, NONCE});
        TElPublicationInformationAttribute publish = new TElPublicationInformationAttribute();
        publish.setHashAlgorithm(alg(28929));
        publish.setCertHashes(new byte[][]{hash});
        publish.getPubInfo().setAction(SBCMC.ppaPleasePublish);
        TElSinglePubInfo where = publish.getPubInfo().getInfo(publish.getPubInfo().addInfo());
        where.setPubMethod(SBCMC.ppmLDAP);
        where.setPubLocation(directoryName("Directory"));
        // The order fixes the indices read back below: getCrl is 9, revoke 10 and modify 12.
        attrs.addAll(java.util.List.of(nonce, auth, batch, lra, failed, pending, processed, getCert, confirm, getCrl,
            revoke, addExt, modify, proof, link, decrypted, encrypted, anchors, publish));

        TElFullPKIRequest r = new TElFullPKIRequest();
        for (TElControlAttribute a : attrs) {
            r.addControlAttribute(a);
        }
        r.setSigningCertificates(storage(p));
        byte[] cms = save(r);
        TElFullPKIRequest l = new TElFullPKIRequest();
        l.loadFromBuffer(cms, 0, cms.length);
        assertEquals(attrs.size(), l.getControlAttributeCount());
        for (int i = 0; i < attrs.size(); i++) {
            TElControlAttribute a = attrs.get(i);
            // Each attribute must load as the same class and re-encode to the same bytes.
            assertSame(a.getClass(), l.getControlAttribute(i).getClass());
            assertArrayEquals(encoded(a), encoded(l.getControlAttribute(i)), a.getClass().getSimpleName());
        }
        TElModCertificationRequestAttribute m = (TElModCertificationRequestAttribute) l.getControlAttribute(12);
        assertEquals(time, m.getCertTemplate().getValidity().getNotBefore());
        assertEquals(2600000000000L, m.getCertTemplate().getValidity().getNotAfter().getTime());
        assertArrayEquals(NONCE, m.getCertTemplate().getExtensions().getSubjectKeyIdentifier().getKeyIdentifier());
        assertEquals((1 << 1) | (1 << 8), ((TElGetCRLAttribute) l.getControlAttribute(9)).getReasons());
        assertEquals("key lost", ((TElRevocationRequestAttribute) l.getControlAttribute(10)).getComment());
    }

    @Test
    void bodyPartIdsOfMissingPartsAreRefused() throws Exception {
        Party p = party("RSA", "Requester", null, false, false);
        TElFullPKIRequest r = request(p);
        TElSenderNonceAttribute same = new TElSenderNonceAttribute();
        same.setNonce(NONCE);
        // Lookup goes by content, not identity: a new attribute equal to the stored nonce is
        // found, and once its value changes it is not.
        assertEquals(2, r.getBodyPartID(same));
        TElOtherMsg other = new TElOtherMsg();
        other.setMsgValue(der(new ASN1Integer(99)));
        assertEquals(1, r.getBodyPartID(other));
        same.setNonce(IDENTIFICATION);
        other.setMsgValue(der(new ASN1Integer(98)));
        assertEquals(-1, r.getBodyPartID(same));
        assertEquals(-1, r.getBodyPartID(other));
        // Only one other message was added, so index 1 is out of range.
        assertEquals("Index out of range", assertThrows(Exception.class, () -> r.removeOtherMsg(1)).getMessage());
        TElCMCStatusInfoAttribute noBodies = new TElCMCStatusInfoAttribute();
        Exception e = assertThrows(EElCertificateRequestError.class, () -> r.addControlAttribute(noBodies));
        assertEquals(SBCMC.SBodyListMissing, e.getMessage());
    }

    @Test
    void wrongMainRequestIndexIsRefused() throws Exception {
        Party p = party("RSA", "Requester", null, false, false);
        TElFullPKIRequest r = request(p);
        r.setSigningCertificates(storage(p));
        // request() adds one request, so index 1 is out of range; this is only found on saving.
        r.setMainRequestIndex(1);
        Exception e = assertThrows(Exception.class, () -> r.saveToBuffer(new byte[0], 0, new TSBInteger()));
        assertEquals("Index out of range", e.getMessage());
        r.setMainRequestIndex(0); // the CRMF request: no PKCS#10 request to take the key from
        e = assertThrows(EElCertificateRequestError.class, () -> r.saveToBuffer(new byte[0], 0, new TSBInteger()));
        assertEquals(SBCMC.SWrongCertificateRequestIndex, e.getMessage());
    }
}
