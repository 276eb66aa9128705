/* Stand-in for ObnoRix.Base.TSBPKCS7ContentType (absent here): the kind of a ContentInfo, in the
   order of the PKCS#7 content types (data, signedData, envelopedData, signedAndEnvelopedData). */
package ObnoRix.Base;

public enum TSBPKCS7ContentType {
    ctData, ctSignedData, ctEnvelopedData, ctSignedAndEnvelopedData;

    public int fpcOrdinal() {
        return ordinal();
    }
}
