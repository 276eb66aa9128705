/* Stand-in for ObnoRix.Base.TSBPKCS7IssuerType (absent here): how a signer or recipient names its
   certificate, by issuer and serial number or by subject key identifier. */
package ObnoRix.Base;

public enum TSBPKCS7IssuerType {
    itIssuerAndSerialNumber, itSubjectKeyIdentifier;

    public int fpcOrdinal() {
        return ordinal();
    }
}
