package ObnoRix.PKI;

public enum TSBCMSItemType
{
    /**
     * No fpcOrdinal here; ordinal() is the declaration position, so keep the order.
     */
    citCertificate, citCRL, citOCSPResponse, citTimestamp;
}
