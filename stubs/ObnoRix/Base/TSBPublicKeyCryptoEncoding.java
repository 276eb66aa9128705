/* Stand-in for ObnoRix.Base.TSBPublicKeyCryptoEncoding (absent here): how a public-key operation's
   input and output are encoded; binary is the plain bytes. */
package ObnoRix.Base;

public enum TSBPublicKeyCryptoEncoding {
    pkeBinary
}
