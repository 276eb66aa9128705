package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import java.util.HashMap;

import org.freepascal.rtl.TObject;

/** Digests of a message's content computed so far, by hash algorithm. */
public class TElCMSContentHash extends TObject {
    protected final HashMap<Integer, byte[]> FHashes = new HashMap<>();

    /** The digest under Algorithm, or empty when none is known. */
    public byte[] getHash(int Algorithm) {
        byte[] h = FHashes.get(Algorithm);
        // Copies are made on both get and set, so a held digest cannot change through an array. A
        // missing one gives an empty array, never null.
        return h == null ? SBUtils.emptyArray() : h.clone();
    }

    public void setHash(int Algorithm, byte[] Value) {
        FHashes.put(Algorithm, SBUtils.cloneArray(Value));
    }
}
