/* Stand-in for ObnoRix.Base.TElCustomTSPClient (absent here): a timestamp client. No TSA can be
   reached here, so the client answers its own request: it builds an RFC 3161 request over the
   message imprint it is given and has BouncyCastle's TimeStampResponseGenerator grant it, signed
   with the TSA certificate and private key its caller sets (setTSACertificate). */
package ObnoRix.Base;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

public class TElCustomTSPClient extends TSBBaseObject {
    /** timestamp result: no TSA certificate with a private key was set. */
    public static final int ERROR_NO_TSA_KEY = 1;
    /** timestamp result: the token could not be made (unknown hash, TSA certificate not fit for
        timestamping, signing failed ...). */
    public static final int ERROR_TIMESTAMP_FAILED = 2;

    /** The TSA's policy in every token: X.509 anyPolicy, as the stand-in TSA has none of its own. */
    static final ASN1ObjectIdentifier TSA_POLICY = new ASN1ObjectIdentifier("2.5.29.32.0");

    static final SecureRandom RANDOM = new SecureRandom();

    protected int FHashAlgorithm = 28932; // SHA-256
    protected TElX509Certificate FTSACertificate;

    public TElCustomTSPClient() {
    }

    /** The hash algorithm of the message imprints callers hand to timestamp. */
    public int getHashAlgorithm() {
        return FHashAlgorithm;
    }

    /** The TSA's certificate; it must carry its private key and the critical extended key usage
        id-kp-timeStamping (RFC 3161 2.3). Its chain is not put in the token. */
    public void setTSACertificate(TElX509Certificate Value) {
        FTSACertificate = Value;
    }

    /** Timestamps HashedData (a hash of getHashAlgorithm()): asks for a token with a fresh nonce
        and the TSA certificate, has it granted, checks the response against the request, and
        puts the token into Reply.ReplyCMS. Returns 0, or one of the ERROR_ codes. */
    public int timestamp(byte[] HashedData, TElTSPReply Reply) {
        Reply.ReplyCMS = new byte[0];
        PrivateKey key = FTSACertificate == null || FTSACertificate.getKeyMaterial() == null ? null
            : FTSACertificate.getKeyMaterial().javaPrivateKey();
        if (key == null) {
            return ERROR_NO_TSA_KEY;
        }
        try {
            X509CertificateHolder cert = new X509CertificateHolder(
                SBUtils.cloneArray(FTSACertificate.FPData, 0, FTSACertificate.FAllSize));
            String keyAlg = key.getAlgorithm();
            TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(TElPublicKeyMaterial.BC)
                    .build("SHA256with" + (keyAlg.startsWith("EC") ? "ECDSA" : keyAlg), key, cert),
                new JcaDigestCalculatorProviderBuilder().setProvider(TElPublicKeyMaterial.BC).build()
                    .get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                TSA_POLICY);
            tokenGen.addCertificates(new CollectionStore<>(Collections.singletonList(cert)));

            TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
            reqGen.setCertReq(true);
            TimeStampRequest request = reqGen.generate(
                ASN1ObjectIdentifier.fromContents(SBConstants.getOIDByHashAlgorithm(FHashAlgorithm)),
                HashedData, new BigInteger(64, RANDOM));
            TimeStampResponse response = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED)
                .generateGrantedResponse(request, new BigInteger(64, RANDOM), new Date());
            response.validate(request);
            Reply.ReplyCMS = response.getTimeStampToken().getEncoded();
            return 0;
        } catch (Exception e) {
            return ERROR_TIMESTAMP_FAILED;
        }
    }
}
