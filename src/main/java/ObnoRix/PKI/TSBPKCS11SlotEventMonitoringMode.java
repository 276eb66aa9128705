package ObnoRix.PKI;

/**
 * Ordinal 1 waits in C_WaitForSlotEvent, ordinal 2 polls each slot's info (TElPKCS11CertStorage
 * startMonitoringThread).
 */
public enum TSBPKCS11SlotEventMonitoringMode
{
    /**
     * Ordinals 1 and 2 select the monitoring styles, so keep semNoMonitoring at 0.
     */
    semNoMonitoring, semStandard, semPolling;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
