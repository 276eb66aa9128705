/* Stand-in for ObnoRix.Base.IElPKCS7SignedDataCommon (absent here): what signed data and signed-and-
   enveloped data share for archive timestamps: the certificates, the content type, and the
   encodings an archive timestamp v2 covers. TElPKCS7SignedAndEnvelopedData implements it. */
package ObnoRix.Base;

public interface IElPKCS7SignedDataCommon {
    TElCustomCertStorage getCertificates();

    byte[] getContentType();

    /** The [0] certificates field as written (empty when there is none). */
    byte[] getEncodedCertificates();

    /** The [1] crls field as written (empty when there is none). */
    byte[] getEncodedCRLs();

    /** The encoded EncapsulatedContentInfo up to the content octets of eContent. */
    byte[] getEnvelopedContentPrefix();

    /** The encoded EncapsulatedContentInfo after the content octets of eContent. */
    byte[] getEnvelopedContentPostfix();

    /** Fixes the encodings the message will be written with (content, certificates). */
    void preSerialize(boolean SerializeContent, boolean SerializeCerts);
}
