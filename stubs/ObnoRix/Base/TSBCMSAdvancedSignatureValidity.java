/* Stand-in for ObnoRix.Base.TSBCMSAdvancedSignatureValidity (absent here): the outcomes of a CMS
   signature's full validation (signature, chain, revocation, timestamps); ordinal 0 is valid, as the
   library's code tests it. */
package ObnoRix.Base;

public enum TSBCMSAdvancedSignatureValidity {
    casvValid, casvUnknown, casvFailure, casvSignatureCorrupted, casvSignerNotFound, casvIncompleteChain,
    casvBadCountersignature, casvBadTimestamp, casvCertificateExpired, casvCertificateRevoked,
    casvCertificateCorrupted, casvCertificateMalformed, casvUntrustedCA, casvRevInfoNotFound,
    casvTimestampInfoNotFound;

    public int fpcOrdinal() {
        return ordinal();
    }
}
