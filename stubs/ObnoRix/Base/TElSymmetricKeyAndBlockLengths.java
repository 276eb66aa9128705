/* Stand-in for the base library's key and block length record (ObnoRix.Base, absent here), in
   bytes. */
package ObnoRix.Base;

public class TElSymmetricKeyAndBlockLengths {
    public int BlockLen;
    public int KeyLen;

    public TElSymmetricKeyAndBlockLengths() {
    }
}
