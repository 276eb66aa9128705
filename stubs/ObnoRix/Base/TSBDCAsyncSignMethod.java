/* Stand-in for ObnoRix.Base.TSBDCAsyncSignMethod (absent here): what the remote side of an
   asynchronous signature returns. The callers switch on the ordinal only: 0 a bare PKCS#1
   signature value over the hash, 1 a whole PKCS#7 signed message. */
package ObnoRix.Base;

public enum TSBDCAsyncSignMethod {
    asmPKCS1, asmPKCS7;

    public int fpcOrdinal() {
        return ordinal();
    }
}
