/* Stand-in for the base library's RSA key formats (ObnoRix.Base, absent here): a plain PKCS#1 key,
   one bound to OAEP, one bound to PSS (ordinal 2, whose parameters the key carries). */
package ObnoRix.Base;

public enum TSBRSAKeyFormat {
    rsaPKCS1, rsaOAEP, rsaPSS;

    public int fpcOrdinal() {
        return ordinal();
    }
}
