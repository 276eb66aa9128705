/* Stand-in for ObnoRix.Base.SBRDN (absent here): distinguished-name comparison. */
package ObnoRix.Base;

public final class SBRDN {
    private SBRDN() {
    }

    /** The two names hold the same attributes in the same order (compared by their DER). */
    public static boolean compareRDN(TElRelativeDistinguishedName Name1, TElRelativeDistinguishedName Name2) {
        return java.util.Arrays.equals(TElX509Certificate.encodeName(Name1), TElX509Certificate.encodeName(Name2));
    }
}
