/*
 * Holds a CMC control attribute value made of a PKI data reference number, a list of request
 * reference numbers and a set of certificate extensions, and converts it to and from ASN.1.
 * saveToBuffer first encodes the extensions with an extension writer, then builds a SEQUENCE of an
 * INTEGER, a SEQUENCE OF INTEGER and those encoded bytes. loadFromBuffer checks the same
 * three-element SEQUENCE field by field and passes each extension's OID, critical flag and value
 * to an extension reader, which fills the owned extensions object. That object is created in the
 * constructor, cleared on each load and freed in Destroy.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCertificateExtensions;
import ObnoRix.Base.TElExtensionReader;
import ObnoRix.Base.TElExtensionWriter;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

/**
 * Represents a control attribute, which can be used to attach extensions
 * to a certificate being enrolled via CMC protocol.
 */
public class TElAddExtensionsAttribute extends TElControlAttribute {
    /**
     * Written as the first INTEGER of the saved SEQUENCE and overwritten by the first INTEGER on
     * load.
     */
    int FPKIDataReference;
    /**
     * Starts as an empty array, so saving before any references are set writes an empty inner
     * SEQUENCE.
     */
    int[] FCertReferences = new int[0];
    /**
     * Owned by this attribute: loadFromBuffer clears and refills this same object, so a reference
     * obtained from getExtensions sees the loaded data.
     */
    TElCertificateExtensions FExtensions;
    /**
     * Returns object ID for this control attribute.
     */
    @Override
    public byte[] getOID() {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_ADD_EXTENSIONS);
        return result;
    }
    
    /**
     * Returns reference number of the control attribute.
     */
    public final int getPKIDataReference() {
        int result = 0;
        result = FPKIDataReference;
        return result;
    }
    
    /**
     * Assigns reference number to the attribute.
     */
    public final void setPKIDataReference(int Value) {
        FPKIDataReference = Value;
    }
    
    /**
     * Returns list of references to requests being attributed by this attribute.
     */
    public final int[] getCertReferences() {
        int[] result = new int[0];
        // Returns the stored array itself, so changing its elements changes what saveToBuffer
        // writes.
        result = FCertReferences;
        return result;
    }
    
    /**
     * Assigns list of references to requests being attributed by this control.
     *
     * @param Value list of references to assign.
     */
    public final void setCertReferences(int[] Value) {
        FCertReferences = SBUtils.cloneArray(Value);
    }
    
    final TElCertificateExtensions getCertificateExtensions() {
        TElCertificateExtensions result = null;
        result = FExtensions;
        return result;
    }
    
    /**
     * Destroys the component instance.
     */
    @Override
    public void Destroy() {
        Object[] os = new Object[1];
        os[0] = FExtensions;
        // freeAndNil takes an Object array so it can replace the slot; copying os[0] back keeps
        // the field in step with what the helper left there.
        SBUtils.freeAndNil(os);
        FExtensions = (TElCertificateExtensions)os[0];
        // The parent's cleanup runs only after this attribute's own extensions object is released.
        super.Destroy();
    }
    
    /**
     * Saves the object to a buffer.
     *
     * @param Buffer   raw buffer being used to save the control.
     * @param StartIndex   store the control value starting from this index in the buffer.
     * @param Size   size of the buffer. After successful execution, contains the size of actually used portion of the buffer.
     * @return True if Buffer is large enough, false otherwise. On false, the size of the buffer required to house the request value is stored inside Size parameter.
     */
    @Override
    public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
        byte[] Buf = new byte[0];
        boolean result = false;
        TElExtensionWriter Writter = null;
        TElASN1ConstrainedTag CTag = null;
        TElASN1SimpleTag STag = null;
        TElASN1ConstrainedTag Tag = null;
        int i = 0;
        // The extensions are encoded before the ASN.1 tree is built, and the writer is freed in
        // the finally block even if writeExtensions throws.
        Writter = new TElExtensionWriter(FExtensions, false);
        try {
            Buf = Writter.writeExtensions();
        } finally {
            Object[] os = new Object[1];
            os[0] = Writter;
            SBUtils.freeAndNil(os);
            Writter = (TElExtensionWriter)os[0];
        }
        Tag = TElASN1ConstrainedTag.createInstance();
        try {
            // 48 is 0x30, the ASN.1 SEQUENCE tag.
            Tag.setTagId((byte)48);
            // addField(false) adds a primitive child and returns its index, which getField turns
            // into the tag to fill; this is the PKI data reference INTEGER.
            STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
            SBASN1Tree.asn1WriteInteger(STag,FPKIDataReference);
            CTag = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
            CTag.setTagId((byte)48);
            // A null array counts as length zero. For example, references {5, 7} give SEQUENCE {
            // INTEGER 5, INTEGER 7 }, and null gives an empty SEQUENCE.
            for (i = 0; i <= (FCertReferences != null ? FCertReferences.length : 0) -1; i++) {
                STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
                SBASN1Tree.asn1WriteInteger(STag,FCertReferences[i]);
            }
            STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
            // With the header turned off, the writer's bytes are placed as they are, with no extra
            // tag and length around them.
            STag.setWriteHeader(false);
            STag.setContent(Buf);
            byte[][] bufHolder = new byte[][] { Buf };
            SBUtils.releaseArray(bufHolder);
            Buf = bufHolder[0];
            // The result and the Size update come straight from the tree's own saveToBuffer, which
            // reports when Buffer is too small.
            result = Tag.saveToBuffer(Buffer, StartIndex, Size);
        } finally {
            Object[] os = new Object[1];
            os[0] = Tag;
            SBUtils.freeAndNil(os);
            Tag = (TElASN1ConstrainedTag)os[0];
        }
        return result;
    }
    
    /**
     * Loads the control from the provided buffer.
     *
     * @param Buffer   source buffer used to read the control value.
     * @param StartIndex   starting index in the source buffer.
     * @param Size   size of the buffer.
     */
    @Override
    public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
        byte[] OID = new byte[0];
        byte[] Value = new byte[0];
        TElExtensionReader Reader = null;
        TElASN1ConstrainedTag Tag = null;
        TElASN1ConstrainedTag CTag = null;
        TElASN1ConstrainedTag CCTag = null;
        TElASN1SimpleTag STag = null;
        boolean Critical = false;
        int i = 0;
        int f = 0;
        // GTag is an outer container whose loadFromBuffer parses the buffer into child fields; the
        // attribute value is expected as its first child.
        TElASN1ConstrainedTag GTag = TElASN1ConstrainedTag.createInstance();
        try {
            // Every structural mismatch below raises the same EElCertificateRequestError, and the
            // finally blocks still free GTag and the reader.
            if (!GTag.loadFromBuffer(Buffer, StartIndex, Size)) {
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            }
            if (!GTag.getField(0).getIsConstrained()) {
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            }
            Tag = (TElASN1ConstrainedTag)GTag.getField(0);
            // The value must be a constructed SEQUENCE with exactly three elements: reference,
            // reference list and extensions.
            if (!Tag.checkType((byte)48, true) || Tag.getCount() != 3) {
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            }
            STag = (TElASN1SimpleTag)Tag.getField(0);
            // Tag 2 is ASN.1 INTEGER.
            if (!STag.checkType((byte)2, false)) {
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            }
            FPKIDataReference = SBASN1Tree.asn1ReadInteger(STag);
            if (!Tag.getField(1).getIsConstrained()) {
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            }
            CTag = (TElASN1ConstrainedTag)Tag.getField(1);
            if (!CTag.checkType((byte)48, true)) {
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            }
            // The array is resized to the inner SEQUENCE's element count before it is filled.
            // Fields are updated as they are parsed, so an error further on leaves the earlier
            // ones already changed.
            FCertReferences = (int[])system.fpc_setlength_dynarr_generic(FCertReferences, new int[CTag.getCount()], false, true);
            for (i = 0; i <= CTag.getCount() -1; i++) {
                STag = (TElASN1SimpleTag)CTag.getField(i);
                if (!STag.checkType((byte)2, false)) {
                    throw new EElCertificateRequestError("Control attribute values is corrupted");
                }
                FCertReferences[i] = SBASN1Tree.asn1ReadInteger(STag);
            }
            if (!Tag.getField(2).getIsConstrained()) {
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            }
            CTag = (TElASN1ConstrainedTag)Tag.getField(2);
            if (!CTag.checkType((byte)48, true)) {
                throw new EElCertificateRequestError("Control attribute values is corrupted");
            }
            // Existing extensions are cleared first, so a load replaces the set rather than
            // merging into it.
            FExtensions.clearExtensions();
            Reader = new TElExtensionReader(FExtensions, false);
            try {
                for (i = 0; i <= CTag.getCount() -1; i++) {
                    if (!CTag.getField(i).getIsConstrained()) {
                        throw new EElCertificateRequestError("Control attribute values is corrupted");
                    }
                    CCTag = (TElASN1ConstrainedTag)CTag.getField(i);
                    // Each extension must be a SEQUENCE with at least an OID and a value.
                    if (!CCTag.checkType((byte)48, true) || CCTag.getCount() < 2) {
                        throw new EElCertificateRequestError("Control attribute values is corrupted");
                    }
                    if (CCTag.getField(0).getIsConstrained()) {
                        throw new EElCertificateRequestError("Control attribute values is corrupted");
                    }
                    STag = (TElASN1SimpleTag)CCTag.getField(0);
                    // Tag 6 is OBJECT IDENTIFIER; its raw content bytes are handed to the reader.
                    if (!STag.checkType((byte)6, false)) {
                        throw new EElCertificateRequestError("Control attribute values is corrupted");
                    }
                    OID = STag.getContent();
                    try {
                        // f indexes the field after the OID. For example, {OID, OCTET STRING}
                        // leaves f at 1 with Critical false, while {OID, BOOLEAN TRUE, OCTET
                        // STRING} moves f to 2 with Critical true.
                        f = 1;
                        if (CCTag.getField(f).getIsConstrained()) {
                            throw new EElCertificateRequestError("Control attribute values is corrupted");
                        }
                        STag = (TElASN1SimpleTag)CCTag.getField(f);
                        // the critical flag is optional
                        if (!STag.checkType((byte)1, false)) {
                            Critical = false;
                        } else {
                            Critical = SBASN1Tree.asn1ReadBoolean(STag);
                            f = f + 1;
                        }
                        // The bounds check matters when a BOOLEAN is present but nothing follows
                        // it: with two elements, f becomes 2, which equals the count.
                        if (f >= CCTag.getCount() || CCTag.getField(f).getIsConstrained()) {
                            throw new EElCertificateRequestError("Control attribute values is corrupted");
                        }
                        STag = (TElASN1SimpleTag)CCTag.getField(f);
                        // Tag 4 is OCTET STRING, which carries the extension's encoded value.
                        if (!STag.checkType((byte)4, false)) {
                            throw new EElCertificateRequestError("Control attribute values is corrupted");
                        }
                        Value = STag.getContent();
                        try {
                            // The reader decodes the value into FExtensions; Value and then OID
                            // are released in nested finally blocks whether or not parsing
                            // succeeds.
                            Reader.parseExtension(OID, Critical, Value);
                        } finally {
                            byte[][] valueHolder = new byte[][] { Value };
                            SBUtils.releaseArray(valueHolder);
                            Value = valueHolder[0];
                        }
                    } finally {
                        byte[][] oidHolder = new byte[][] { OID };
                        SBUtils.releaseArray(oidHolder);
                        OID = oidHolder[0];
                    }
                }
            } finally {
                // The reader is freed before the outer GTag, so the inner finally runs first.
                Object[] os = new Object[1];
                os[0] = Reader;
                SBUtils.freeAndNil(os);
                Reader = (TElExtensionReader)os[0];
            }
        } finally {
            Object[] os = new Object[1];
            os[0] = GTag;
            SBUtils.freeAndNil(os);
            GTag = (TElASN1ConstrainedTag)os[0];
        }
    }
    
    /**
     * Provides access to extensions being added by the attribute.
     */
    public final TElCertificateExtensions getExtensions() {
        // Returns the owned object, which Destroy frees, so it stays usable only while the
        // attribute does.
        TElCertificateExtensions result = getCertificateExtensions();
        return result;
    }
    
    public TElAddExtensionsAttribute() {
        // Allocating here means saveToBuffer and loadFromBuffer always have an extensions object
        // to work on.
        FExtensions = new TElCertificateExtensions();
    }
    
    /**
     * The target that create looks up by name; it ignores c and always builds this exact type.
     */
    public static TElAddExtensionsAttribute create__fpcvirtualclassmethod__(Class c) {
        TElAddExtensionsAttribute result = new TElAddExtensionsAttribute();
        return result;
    }
    
    /**
     * Builds a procedure object that names create__fpcvirtualclassmethod__ on class c with one
     * Class parameter type, deep-copies it into call, then invokes it with an empty argument array
     * and casts the result.
     */
    public static TElAddExtensionsAttribute create(Class c) {
        TElAddExtensionsAttribute result = null;
        final class VirtualClassMethodProc extends FpcBaseProcVarType {
            VirtualClassMethodProc(Object inst, String methodName, Class[] argTypes) {
                super(inst, methodName, argTypes);
            }
            
            VirtualClassMethodProc() {
            }
            
            TElAddExtensionsAttribute invoke() {
                TElAddExtensionsAttribute result = null;
                Object[] allArgs = new Object[0];
                result = (TElAddExtensionsAttribute)invokeObjectFunc(allArgs);
                return result;
            }
            
        }
        
        VirtualClassMethodProc call = new VirtualClassMethodProc();
        Class[] classes = new Class[1];
        classes[0] = Class.class;
        // The bound procedure is only a temporary; fpcDeepCopy moves its binding into call, which
        // was created empty.
        new VirtualClassMethodProc(c, "create__fpcvirtualclassmethod__", classes).fpcDeepCopy(call);
        result = call.invoke();
        return result;
    }
    
    public static void fpc_init_typed_consts_helper() {
    }
    
    static {
        // The helper is empty, so loading the class initializes nothing extra.
        fpc_init_typed_consts_helper();
    }
}
