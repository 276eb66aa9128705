package ObnoRix.PKI;

/**
 * How a full PKI request or response is stored: DER, or (ordinal 1) base64 between BEGIN/END
 * lines.
 */
public enum TSBFullPKIFormat
{
    /**
     * fpcOrdinal mirrors declaration order; append new formats after fpfBase64.
     */
    fpfBinary, fpfBase64;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
