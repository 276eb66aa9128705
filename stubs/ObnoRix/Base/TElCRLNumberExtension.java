/* Stand-in for the base library's CRL number extension (ObnoRix.Base, absent here): the number
   TElAbstractCRL.loadFromBuffer reads. */
package ObnoRix.Base;

public class TElCRLNumberExtension {
    int FNumber;

    public int getNumber() {
        return FNumber;
    }
}
