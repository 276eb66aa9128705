/* Stand-in for the base library's PVK file header record (ObnoRix.Base, absent here): six 32-bit
   fields, written little-endian by SBX509.pvkHeaderToByteArray. */
package ObnoRix.Base;

public class TPVKHeader {
    public int magic;
    public int reserved;
    public int keytype;
    public int encrypted;
    public int saltlen;
    public int keylen;

    public TPVKHeader() {
    }
}
