/* Stand-in for ObnoRix.Base.TElMemoryCertStorage (absent here): a certificate list held in
   memory. */
package ObnoRix.Base;

public class TElMemoryCertStorage extends TElCustomCertStorage {
    public TElMemoryCertStorage(Object Owner) {
    }

    public TElMemoryCertStorage() {
    }

    /** The certificates as a list, in storage order. */
    public ArrayList getCertificateList() {
        ArrayList l = new ArrayList();
        l.addAll(FCertificates);
        return l;
    }
}
