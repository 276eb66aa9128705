/* Stand-in for ObnoRix.Base.SBRDN (absent here): distinguished-name comparison. */
package ObnoRix.Base;

public final class SBRDN {
    private SBRDN() {
    }

    /** The two names hold the same attributes (type and value) in the same order. */
    public static boolean compareRDN(TElRelativeDistinguishedName Name1, TElRelativeDistinguishedName Name2) {
        return TElCertificateLookup.sameRDN(Name1, Name2, true, false);
    }
}
