package ObnoRix.PKI;

/**
 * The verdict of a CAdES validation: valid, invalid, or incomplete when the validation data at
 * hand does not settle it.
 */
public enum TSBCAdESSignatureValidity
{
    /**
     * Three outcomes; asvIncomplete is neither a pass nor a failure.
     */
    asvValid, asvInvalid, asvIncomplete;
}
