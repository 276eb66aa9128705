package ObnoRix.PKI;

public enum TSBECIESKAType
{
    /**
     * katPoint is ordinal 0 and katCoordinate 1; keep this order.
     */
    katPoint, katCoordinate;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
