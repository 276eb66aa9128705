/*
 * A record that pairs a control attribute OID with a TElControlAttribute subclass; setOID stores
 * its bytes through SBUtils.cloneArray, while getOID and getCls return the stored references.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

class TElAttrControlRecord extends TObject {
    byte[] FOID;
    Class<? extends TElControlAttribute> FCls;
    public final void setOID(byte[] V) {
        FOID = SBUtils.cloneArray(V);
    }
    
    public byte[] getOID() {
        byte[] result = new byte[0];
        result = FOID;
        return result;
    }
    
    /**
     * Returns a raw Class, so callers lose the TElControlAttribute bound that setCls enforces.
     */
    public Class getCls() {
        Class<? extends TElControlAttribute> result = null;
        result = FCls;
        return result;
    }
    
    public void setCls(Class<? extends TElControlAttribute> value) {
        FCls = value;
    }
    
    public TElAttrControlRecord() {
        super();
    }
    
    public static void fpc_init_typed_consts_helper() {
    }
    
    static {
        fpc_init_typed_consts_helper();
    }
}
