package ObnoRix.PKI;

public enum TSBPKCS11MIDPSecurityDomain
{
    /**
     * msdUnspecified takes ordinal 0; the three named domains are 1 to 3.
     */
    msdUnspecified, msdManufacturer, msdOperator, msdThirdParty;
}
