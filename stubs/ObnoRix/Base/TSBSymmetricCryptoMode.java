/* Stand-in for the base library's cipher modes (ObnoRix.Base, absent here): the default mode of a
   cipher (ECB for a block cipher, the stream for a stream cipher), CBC and 8-bit CFB. */
package ObnoRix.Base;

public enum TSBSymmetricCryptoMode {
    cmDefault, cmCBC, cmCFB8;
}
