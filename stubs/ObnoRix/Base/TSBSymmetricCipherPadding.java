/* Stand-in for the base library's cipher padding kinds (ObnoRix.Base, absent here); ordinal 0 no
   padding, 1 PKCS#5, as TElECIESCrypto's size computation reads them. */
package ObnoRix.Base;

public enum TSBSymmetricCipherPadding {
    cpNone, cpPKCS5;

    public int fpcOrdinal() {
        return ordinal();
    }
}
