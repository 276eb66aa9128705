package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

/**
 * The OCSP and TSP server jobs. processRequest and loadRequestFromStream check the licence first
 * and refuse here, so the tests run the steps they run after the check, in their order; requests
 * are made and replies read by BouncyCastle.
 */
class ServersTest {
    static final Date REVOKED_AT = new Date(System.currentTimeMillis() / 1000 * 1000 - 3600000L);
    static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.4146.2.3");

    /** The OnCertificateCheck handler: serial 1 is good, serial 2 revoked for key compromise (flag
        2), any other unknown. */
    public void check(TObject Sender, byte[] HashAlg, byte[] NameHash, byte[] KeyHash, byte[] Serial, TElCertificateOCSPCheckParams P) {
        int n = new BigInteger(Serial).intValue();
        P.CertStatus = (short) (n == 1 ? 0 : n == 2 ? 1 : 2);
        P.Reason = 2;
        P.RevocationTime = REVOKED_AT;
        P.ThisUpdate = new Date();
    }

    TElOCSPServer ocspServer(CMSTest.Party responder) {
        TElOCSPServer s = new TElOCSPServer();
        s.setOnCertificateCheck(new TSBCertificateOCSPCheckEvent(this, "check", new Class<?>[]{TObject.class, byte[].class,
            byte[].class, byte[].class, byte[].class, TElCertificateOCSPCheckParams.class}));
        TElMemoryCertStorage signing = CMSTest.storage(responder);
        s.setOnSigningCertificatesNeeded(new TSBOCSPSigningCertificatesNeededEvent(sender -> signing));
        return s;
    }

    /** The request as base64 (UTF-16 or not) decoded, or as it is: the first step of both entries. */
    static byte[] decoded(byte[] Request) {
        byte[][] buf = {new byte[Request.length]};
        int[] size = {Request.length};
        if (SBPEM.isBase64UnicodeSequence(Request, 0, Request.length)) {
            SBEncoding.base64UnicodeDecode(Request, buf, size);
        } else if (SBPEM.isBase64Sequence(Request, 0, Request.length)) {
            SBEncoding.base64Decode(Request, buf, size);
        } else {
            buf[0] = SBUtils.cloneArray(Request);
        }
        return SBUtils.cloneArray(buf[0], 0, size[0]);
    }

    /** TElOCSPServer.processRequest after its licence check. */
    static int process(TElOCSPServer s, byte[] Request, TElOCSPServerReply Reply) {
        byte[] req = decoded(Request);
        if (s.FOnCertificateCheck.method.code == null) {
            return 79876;
        }
        if (req.length == 0) {
            return 79875;
        }
        SBOCSPServer_fpcNestedvarsClosure19 f = new SBOCSPServer_fpcNestedvarsClosure19();
        f.self = s;
        s.FCertReplies = new byte[0][];
        s.FRequestCertificates.clear();
        s.FSignatureValue = new byte[0];
        s.readRequestFromASN1(req);
        TElCustomCertStorage signing = s.getSigningCertStorage();
        if ((signing == null || signing.getCount() == 0) && s.FOnSigningCertificatesNeeded.method.code != null) {
            signing = s.FOnSigningCertificatesNeeded.invoke(s);
        }
        for (int i = 0; signing != null && i < signing.getCount() && f.ResponderCert == null; i++) {
            f.ResponderCert = signing.getCertificate(i).getPrivateKeyExists() ? signing.getCertificate(i) : null;
        }
        if (f.ResponderCert == null) {
            return 79873;
        }
        s.FTBS = SBUtils.cloneArray(req, s.FTBSOffset, s.FTBSSize);
        if (s.FSignatureValue.length > 0 ? !validateSignature(s) : s.getSignatureRequired()) {
            Reply.Value = SBOCSPServer.writeResponse(6, new byte[0]);
            return 79879;
        }
        ArrayList<byte[]> c = new ArrayList<>();
        if ((s.getOptions() & SBOCSPServer.osoIncludeVersion) != 0) {
            c.add(SBASN1.writeExplicit(SBASN1.writeInteger(0, (byte) 2)));
        }
        c.add(s.getResponderIdType() != 0 ? SBASN1.writePrimitive((byte) 0xA2, SBASN1.writeOctetString(SBOCSPServer.publicKeyHash(f.ResponderCert)))
            : SBASN1.writePrimitive((byte) 0xA1, SBOCSPServer.writeName(f.ResponderCert.getSubjectRDN())));
        c.add(SBASN1.writeGeneralizedTime(SBUtils.utcNow()));
        c.add(SBASN1.writeArraySequence(s.FCertReplies));
        if (s.FNonce != null && s.FNonce.length > 0) {
            c.add(SBASN1.writePrimitive((byte) 0xA1, SBOCSPServer.writeNonce(s.FNonce)));
        }
        byte[] resp = SBASN1.writeArraySequence(c.toArray(new byte[0][]));
        int sigAlg = TElOCSPServer.adjustSignatureAlgorithm(f);
        c.clear();
        c.add(resp);
        c.add(SBOCSPServer.writeHashAlgorithm(SBConstants.getOIDByAlgorithm(sigAlg), f.ResponderCert.getKeyMaterial()));
        c.add(SBASN1.writeBitString(s.calculateSignature(resp, sigAlg, f.ResponderCert)));
        if (s.getIncludeCertificates()) {
            c.add(SBASN1.writePrimitive((byte) 0xA0, s.writeCertificates(signing)));
        }
        Reply.Value = SBOCSPServer.writeResponse(0, SBASN1.writeArraySequence(c.toArray(new byte[0][])));
        s.FCertReplies = new byte[0][];
        return 0;
    }

    /** TElOCSPServer.validateSignature after its licence check, for a request that carries its
        signer's certificate (RSA). */
    static boolean validateSignature(TElOCSPServer s) {
        TElMemoryCertStorage certs = s.getRequestCertificates();
        if (certs.getCount() == 0) {
            return false;
        }
        TElX509Certificate cert = certs.getCertificate(certs.getCount() == 1 || certs.getChainCount() == 0 || certs.getChain(0) == -1 ? 0 : certs.getChain(0));
        TElPublicKeyCrypto crypto = new TElPublicKeyCryptoFactory(null).createInstance(s.FSignatureAlg);
        crypto.setInputIsHash(false);
        crypto.setHashAlgorithm(SBConstants.getHashAlgorithmByOID(s.FSignatureAlg));
        ((TElRSAPublicKeyCrypto) crypto).setKeyMaterial(cert.getKeyMaterial());
        ((TElRSAPublicKeyCrypto) crypto).setUseAlgorithmPrefix(true);
        TSBBoolean res = TSBBoolean.assign(crypto.verifyDetached(s.FTBS, 0, s.FTBS.length, s.FSignatureValue, 0, s.FSignatureValue.length).fpcOrdinal() == 0);
        if (s.FOnSignatureValidate.method.code != null) {
            s.FOnSignatureValidate.invoke(s, res);
        }
        return res.value;
    }

    /** TElFileTSPServer.loadRequestFromStream, with processRequest after its licence check (an RFC
        3161 request; errors other than a licence refusal leave -1). */
    static int load(TElFileTSPServer s, TElStream Stream) {
        byte[] request = new byte[(int) (Stream.getLength() - Stream.getPosition())];
        Stream.read(request, 0, request.length);
        byte[] buf = decoded(request);
        s.FCertReq = false;
        s.FIncludeNonce = false;
        try {
            TElASN1ConstrainedTag asn = TElASN1ConstrainedTag.createInstance();
            if (asn.loadFromBufferSingle(buf) == -1 || asn.getCount() == 0) {
                return -1;
            }
            TElASN1ConstrainedTag req = (TElASN1ConstrainedTag) asn.getField(0);
            s.FIsAuthenticode = false;
            if (req.getCount() < 2 || !req.getField(0).checkType((byte) 2, false) || SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag) req.getField(0)) != 1) {
                return -1;
            }
            TElASN1ConstrainedTag imprint = (TElASN1ConstrainedTag) req.getField(1);
            byte[][] b = {new byte[0]};
            int[] sz = {0};
            imprint.saveToBuffer(b, sz);
            imprint.saveToBuffer(b, sz);
            s.FMessageImprint = SBUtils.cloneArray(b[0], 0, sz[0]);
            s.getTSPInfo().FHashAlgorithm = SBConstants.getHashAlgorithmByOID(((TElASN1SimpleTag) ((TElASN1ConstrainedTag) imprint.getField(0)).getField(0)).getContent());
            if (s.getTSPInfo().FHashAlgorithm == 32767) {
                return -1;
            }
            int fld = 2;
            s.FReqPolicy = new byte[0];
            TElASN1SimpleTag p = (TElASN1SimpleTag) req.getField(fld);
            if (p != null && p.getTagId() == 6) {
                s.FReqPolicy = SBASN1.writePrimitive((byte) 6, p.getContent());
                p = (TElASN1SimpleTag) req.getField(++fld);
            }
            if (p != null && p.getTagId() == 2) {
                s.getTSPInfo().setNonce(p.getContent());
                s.FIncludeNonce = true;
                p = (TElASN1SimpleTag) req.getField(++fld);
            }
            s.FCertReq = p != null && p.getTagId() == 1 && SBASN1Tree.asn1ReadInteger(p) > 0;
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static OCSPReqBuilder ocspRequest(CMSTest.Party ca, byte[] nonce) throws Exception {
        OCSPReqBuilder b = new OCSPReqBuilder();
        for (BigInteger serial : new BigInteger[]{BigInteger.ONE, BigInteger.TWO}) {
            b.addRequest(new CertificateID(new BcDigestCalculatorProvider().get(CertificateID.HASH_SHA1), ca.holder, serial));
        }
        b.setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce))));
        return b;
    }

    static byte[] signedBy(OCSPReqBuilder b, CMSTest.Party signer) throws Exception {
        b.setRequestorName(signer.holder.getSubject());
        return b.build(new JcaContentSignerBuilder(signer.sigAlg).setProvider(CMSTest.BC).build(signer.keys.getPrivate()),
            new X509CertificateHolder[]{signer.holder}).getEncoded();
    }

    // ---- answer BouncyCastle's OCSP request, unsigned (as base64) and signed

    @Test
    void answersOcspRequestsUnsignedAndSigned() throws Exception {
        CMSTest.Party ca = CMSTest.party("RSA", "CA", null, true, false);
        CMSTest.Party responder = CMSTest.party("RSA", "OCSP responder", ca, false, false);
        CMSTest.Party requester = CMSTest.party("RSA", "Requester", null, false, false);
        byte[] nonce = "nonce-1234567890".getBytes();
        byte[] unsigned = Base64.encode(ocspRequest(ca, nonce).build().getEncoded());
        byte[] signed = signedBy(ocspRequest(ca, nonce), requester);
        for (byte[] request : new byte[][]{unsigned, signed}) {
            TElOCSPServer s = ocspServer(responder);
            s.setSignatureRequired(request == signed);
            TElOCSPServerReply reply = new TElOCSPServerReply();
            assertEquals(0, process(s, request, reply));
            assertEquals(request == signed ? 1 : 0, s.getRequestCertificates().getCount());

            OCSPResp resp = new OCSPResp(reply.Value);
            assertEquals(OCSPResp.SUCCESSFUL, resp.getStatus());
            BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
            assertTrue(basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(CMSTest.BC).build(responder.holder)));
            assertEquals(responder.holder, basic.getCerts()[0]);
            SingleResp[] r = basic.getResponses();
            assertEquals(2, r.length);
            assertEquals(BigInteger.ONE, r[0].getCertID().getSerialNumber());
            assertTrue(r[0].getCertID().matchesIssuer(ca.holder, new BcDigestCalculatorProvider()));
            assertNull(r[0].getCertStatus(), "good");
            RevokedStatus revoked = (RevokedStatus) r[1].getCertStatus();
            assertEquals(REVOKED_AT, revoked.getRevocationTime());
            assertEquals(CRLReason.keyCompromise, revoked.getRevocationReason());
            assertArrayEquals(nonce, basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getExtnValue().getOctets());
        }
    }

    // ---- answer BouncyCastle's timestamp request

    @Test
    void answersTimeStampRequest() throws Exception {
        CMSTest.Party tsa = CMSTest.party("RSA", "TSA", null, false, true);
        TimeStampRequestGenerator g = new TimeStampRequestGenerator();
        g.setCertReq(true);
        TimeStampRequest req = g.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(CMSTest.DATA), BigInteger.valueOf(987654321));
        TElFileTSPServer s = new TElFileTSPServer();
        s.setCertificates(CMSTest.storage(tsa));
        s.setDefaultPolicy(SBUtils.cloneArray(POLICY.getEncoded(), 2, POLICY.getEncoded().length - 2));
        s.getTSPInfo().setSerialNumber(new byte[]{0x11, 0x22});
        Date time = new Date(System.currentTimeMillis() / 1000 * 1000);
        s.getTSPInfo().setTime(time);
        assertEquals(0, load(s, CMSTest.stream(req.getEncoded())));
        TElMemoryStream out = new TElMemoryStream();
        assertTrue(s.saveReplyToStream(0, 0, out));

        TimeStampResponse resp = new TimeStampResponse(CMSTest.bytes(out));
        resp.validate(req);
        TimeStampToken token = resp.getTimeStampToken();
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(CMSTest.BC).build(tsa.holder));
        assertEquals(BigInteger.valueOf(0x1122), token.getTimeStampInfo().getSerialNumber());
        assertEquals(time, token.getTimeStampInfo().getGenTime());
        assertEquals(POLICY, token.getTimeStampInfo().getPolicy());
        assertEquals(1, token.getCertificates().getMatches(null).size(), "certReq honoured");
    }

    // ---- rules

    @Test
    void requestNeitherDerNorBase64IsRejected() throws Exception {
        byte[] junk = {(byte) 0xFF, 0x01, (byte) 0x80, 0x7F};
        CMSTest.Party responder = CMSTest.party("RSA", "OCSP responder", null, false, false);
        assertThrows(EElOCSPError.class, () -> process(ocspServer(responder), junk, new TElOCSPServerReply()));
    }

    @Test
    void serverEntriesRefuseWithoutLicence() {
        assertThrows(EElLicenseError.class, () -> new TElOCSPServer().processRequest(new byte[]{0x30, 0}, new TElOCSPServerReply()));
        assertThrows(EElLicenseError.class, () -> new TElFileTSPServer().loadRequestFromStream(CMSTest.stream(new byte[]{0x30, 0})));
    }
}
