package ObnoRix.PKI;

public enum TSBPKCS11ObjectType
{
    /**
     * otUnknown is ordinal 0; the concrete object types run from 1 to 9.
     */
    otUnknown, otData, otCertificate, otX509Certificate, otWTLSCertificate, otX509AttributeCertificate, otPublicKey, otPrivateKey, otSecretKey, otDomainParameters;
}
