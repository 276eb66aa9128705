/*
 * Base for a CMS property. It keeps a flag for whether the property is included, a flag for
 * whether it is signed, a recalculation flag and a raw byte value. setValue stores a copy of the
 * bytes, while getRawValue returns the stored array itself.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElCMSProperty extends TObject
{
    protected boolean FIncluded;
    protected boolean FSigned;
    protected byte[] FValue;
    protected boolean FRecalculateValue;
    
    /**
     * Returns an empty array at this level.
     */
    protected byte[] getObjectID() {
        byte[] result = null;
        result = SBUtils.emptyArray();
        return result;
    }
    
    /**
     * Returns an empty array here rather than FValue; the stored bytes are reachable through
     * getRawValue.
     */
    protected byte[] getValue() {
        byte[] result = null;
        result = SBUtils.emptyArray();
        return result;
    }
    
    protected void setValue(byte[] Value) { 
        FValue = SBUtils.cloneArray(Value);
    }
    
    public TElCMSProperty() {
        super();
        FIncluded = false;
        FSigned = false;
        // New properties start excluded and unsigned, with recalculation enabled.
        FRecalculateValue = true;        
    }
    
    public void Destroy() {
        byte[][] t1;
		t1 = new byte[1][];
		org.freepascal.rtl.system.fpc_initialize_array_dynarr(t1, 0);
		t1[0] = FValue;
		// Released through a one-element array so that releaseArray can write its result back into
		// FValue.
		SBUtils.releaseArray(t1);
		FValue = t1[0];
        t1 = null;
        super.Destroy();
    }
    
    public boolean getIncluded() {
        return FIncluded;
    }
    
    public void setIncluded(boolean value) {
        FIncluded = value;
    }
    
    public boolean getSigned() {
        return FSigned;
    }
    
    public void setSigned(boolean value) {
        FSigned = value;
    }
    
    public boolean getRecalculateValue() {
        return FRecalculateValue;
    }
    
    public void setRecalculateValue(boolean value) {
        FRecalculateValue = value;
    }
    
    public byte[] getRawValue() {
        return FValue;
    }
    
    static {
        fpc_init_typed_consts_helper();
    }
    
    public static void fpc_init_typed_consts_helper() {
        
    }
}
