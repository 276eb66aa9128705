/*
 * Models a token-information record as a TElDynStruct: four fixed-width byte fields, eleven 32-bit
 * counters and flags, two nested TPKCS11Version structs and a 16-byte time field. The sized
 * constructor allocates the arrays and the nested structs. doSerialize and doDeserialize then walk
 * the fields in one fixed order, so a field added or moved must change both methods the same way
 * or the stream falls out of step. Destroy frees the nested structs and releases the arrays before
 * handing over to the base destructor.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

import org.freepascal.rtl.system;

public class TPKCS11TokenInfo extends  TElDynStruct 
{
    /**
     * Sized to 32 bytes by the constructor and read back with a 32-byte width; manufacturerID also
     * uses 32, while model and serialNumber use 16.
     */
    public byte[] _label;
    public byte[] manufacturerID;
    public byte[] model;
    public byte[] serialNumber;
    /**
     * Held in a signed int but written as an unsigned 32-bit value, like every counter that
     * follows.
     */
    public int flags;
    public int ulMaxSessionCount;
    public int ulSessionCount;
    public int ulMaxRwSessionCount;
    public int ulRwSessionCount;
    public int ulMaxPinLen;
    public int ulMinPinLen;
    public int ulTotalPublicMemory;
    public int ulFreePublicMemory;
    public int ulTotalPrivateMemory;
    public int ulFreePrivateMemory;
    /**
     * Created by the sized constructor and filled in place by doDeserialize, so both stay null
     * after the no-argument constructor.
     */
    public TPKCS11Version hardwareVersion;
    public TPKCS11Version firmwareVersion;
    public byte[] utcTime;

	/**
	 * Writes fields in exactly the order doDeserialize reads them; the two methods must stay in
	 * step.
	 */
	protected void doSerialize()  
    {
        writeArray(_label);
        writeArray(manufacturerID);
        writeArray(model);
        writeArray(serialNumber);
        // Masking with 0xFFFFFFFFL widens the int as unsigned: -1 is written as 4294967295 rather
        // than sign-extended to -1L.
        writeLongInt((long)( flags & 0xFFFFFFFFL ));
        writeLongInt((long)( ulMaxSessionCount & 0xFFFFFFFFL ));
        writeLongInt((long)( ulSessionCount & 0xFFFFFFFFL ));
        writeLongInt((long)( ulMaxRwSessionCount & 0xFFFFFFFFL ));
        writeLongInt((long)( ulRwSessionCount & 0xFFFFFFFFL ));
        writeLongInt((long)( ulMaxPinLen & 0xFFFFFFFFL ));
        writeLongInt((long)( ulMinPinLen & 0xFFFFFFFFL ));
        writeLongInt((long)( ulTotalPublicMemory & 0xFFFFFFFFL ));
        writeLongInt((long)( ulFreePublicMemory & 0xFFFFFFFFL ));
        writeLongInt((long)( ulTotalPrivateMemory & 0xFFFFFFFFL ));
        writeLongInt((long)( ulFreePrivateMemory & 0xFFFFFFFFL ));
        writeStruct(hardwareVersion);
        writeStruct(firmwareVersion);
        writeArray(utcTime);
    }

	protected void doDeserialize()  
    {
        // Widths here must match the constructor's allocation: 32, 32, 16 and 16 bytes, then 16
        // for utcTime at the end.
        _label = readArray(32); 
        manufacturerID = readArray(32); 
        model = readArray(16); 
        serialNumber = readArray(16); 
        // The (int) cast keeps the low 32 bits, so 4294967295 read back becomes -1 again, undoing
        // the masking in doSerialize.
        flags = (int)readLongInt();
        ulMaxSessionCount = (int)readLongInt();
        ulSessionCount = (int)readLongInt();
        ulMaxRwSessionCount = (int)readLongInt();
        ulRwSessionCount = (int)readLongInt();
        ulMaxPinLen = (int)readLongInt();
        ulMinPinLen = (int)readLongInt();
        ulTotalPublicMemory = (int)readLongInt();
        ulFreePublicMemory = (int)readLongInt();
        ulTotalPrivateMemory = (int)readLongInt();
        ulFreePrivateMemory = (int)readLongInt();
        // Fills the existing nested instances rather than assigning new ones, so they must already
        // exist from the sized constructor.
        readStruct(hardwareVersion);
        readStruct(firmwareVersion);
        utcTime = readArray(16);
    }

	/**
	 * Passes the same layout parameters to both nested version structs so their layout matches the
	 * outer record.
	 */
	public TPKCS11TokenInfo(int Alignment ,int PointerSize ,int LongIntSize  ) 
    {
        super(Alignment ,PointerSize ,LongIntSize  );
        hardwareVersion = new TPKCS11Version(Alignment ,PointerSize ,LongIntSize );
        firmwareVersion = new TPKCS11Version(Alignment ,PointerSize ,LongIntSize );
        // Gives each byte field the fixed width that doDeserialize later reads.
        _label = (byte[])system.fpc_setlength_dynarr_generic(_label, new byte[32], false, true);
        manufacturerID = (byte[])system.fpc_setlength_dynarr_generic(manufacturerID, new byte[32], false, true);
        model = (byte[])system.fpc_setlength_dynarr_generic(model, new byte[16], false, true);
        serialNumber = (byte[])system.fpc_setlength_dynarr_generic(serialNumber, new byte[16], false, true);
        utcTime = (byte[])system.fpc_setlength_dynarr_generic(utcTime, new byte[16], false, true);
        flags = 0;
        // Records LongIntSize as the widest field length, because the int counters are the widest
        // scalars; TPKCS11Version records 1 for its byte-only fields.
        FMaxFieldLength = LongIntSize;
    }

	@Override
	public void Destroy() 
    {
        // Each reference goes through a one-element holder so the helper can clear it, and the
        // cleared value is copied back into the field.
        Object[] hardwareVersionHolder = new Object[1];
        hardwareVersionHolder[0] = hardwareVersion;
        SBUtils.freeAndNil(hardwareVersionHolder);
        hardwareVersion = (TPKCS11Version)hardwareVersionHolder[0];
        Object[] firmwareVersionHolder = new Object[1];
        firmwareVersionHolder[0] = firmwareVersion;
        SBUtils.freeAndNil(firmwareVersionHolder);
        firmwareVersion = (TPKCS11Version)firmwareVersionHolder[0];
        byte[][] labelHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(labelHolder, 0);
        byte[][] labelHolder1 = labelHolder;
        labelHolder1[0] = _label;
        SBUtils.releaseArray(labelHolder1);
        _label = labelHolder1[0];
        byte[][] manufacturerIDHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(manufacturerIDHolder, 0);
        byte[][] manufacturerIDHolder1 = manufacturerIDHolder;
        manufacturerIDHolder1[0] = manufacturerID;
        SBUtils.releaseArray(manufacturerIDHolder1);
        manufacturerID = manufacturerIDHolder1[0];
        byte[][] modelHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(modelHolder, 0);
        byte[][] modelHolder1 = modelHolder;
        modelHolder1[0] = model;
        SBUtils.releaseArray(modelHolder1);
        model = modelHolder1[0];
        byte[][] serialNumberHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(serialNumberHolder, 0);
        byte[][] serialNumberHolder1 = serialNumberHolder;
        serialNumberHolder1[0] = serialNumber;
        SBUtils.releaseArray(serialNumberHolder1);
        serialNumber = serialNumberHolder1[0];
        byte[][] utcTimeHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(utcTimeHolder, 0);
        byte[][] utcTimeHolder1 = utcTimeHolder;
        utcTimeHolder1[0] = utcTime;
        SBUtils.releaseArray(utcTimeHolder1);
        utcTime = utcTimeHolder1[0];
        // Base cleanup runs last, after the owned structs and arrays are released.
        super.Destroy();
    }

	/**
	 * Leaves the nested structs and arrays unallocated, so doDeserialize needs an instance built
	 * by the sized constructor.
	 */
	public TPKCS11TokenInfo() 
    {
    }

	public static void fpc_init_typed_consts_helper()
	{
	}

    static
    {
        fpc_init_typed_consts_helper();
    }
}
