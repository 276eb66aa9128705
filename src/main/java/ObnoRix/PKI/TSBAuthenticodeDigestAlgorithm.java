package ObnoRix.PKI;

/**
 * Ordinals as SBAuthenticode.getDigestAlgorithmOID reads them: 0 unknown, then MD5 .. SHA3-512.
 */
public enum TSBAuthenticodeDigestAlgorithm
{
    acdUnknown, acdMD5, acdSHA1, acdSHA224, acdSHA256, acdSHA384, acdSHA512, acdSHA3_224, acdSHA3_256, acdSHA3_384, acdSHA3_512;

    public int fpcOrdinal()
    {
        return ordinal();
    }

    /**
     * An ordinal outside 0 to 10 throws ArrayIndexOutOfBoundsException; fpcValueOf(c.fpcOrdinal())
     * gives back c.
     */
    public static TSBAuthenticodeDigestAlgorithm fpcValueOf(int Ordinal)
    {
        return values()[Ordinal];
    }
}
