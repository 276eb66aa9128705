package ObnoRix.PKI;

/**
 * Ordinal 0 is the unknown state a timestamp starts in.
 */
public enum TSBAuthenticodeValidity
{
    /**
     * A timestamp whose signature digest equals its actual digest reports acvValid.
     */
    acvUnknown, acvValid, acvInvalid, acvNoSigner, acvCorrupted;
}
