package ObnoRix.PKI;

public enum TSBSmartCardCryptoObjectOperation
{
    /**
     * Declares no constants, so values() is empty and no instance can exist.
     */
    ;
}
