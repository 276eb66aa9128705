/* Stand-in for the base library's CRL extensions (ObnoRix.Base, absent here), as
   TElAbstractCRL.loadFromBuffer fills them: Included is a bit mask of the known extensions
   present, 4 the CRL number (the bit the library's code tests). */
package ObnoRix.Base;

public class TElCRLExtensions {
    int FIncluded;
    final TElCRLNumberExtension FCRLNumber = new TElCRLNumberExtension();

    public int getIncluded() {
        return FIncluded;
    }

    public TElCRLNumberExtension getCRLNumber() {
        return FCRLNumber;
    }
}
