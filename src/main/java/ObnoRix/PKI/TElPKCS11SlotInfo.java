/*
 * Caches what a PKCS#11 library reports about one slot and the token in it, and tracks the
 * consumers that use the slot. refresh and refreshSlot build slot and token info structures sized
 * from the module's platform settings. They call c_GetSlotInfo and then c_GetTokenInfo through the
 * module's library handle, and copy the results into fields through setSlotData and setTokenData.
 * The getters then read these cached fields without calling the library.
 * refreshSupportedAlgorithms fills two parallel arrays: mechanism codes and their details. Destroy
 * has each consumer close its sessions on this slot before the mechanism details and the consumer
 * list are freed.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPKCS11SlotInfo extends TObject {
    protected long FSlotID;
    /**
     * Consumers registered through addConsumer; Destroy empties this list by asking each consumer
     * to close its sessions.
     */
    protected ArrayList FConsumers = new ArrayList();
    protected TElPKCS11Module FModule;
    protected String FManufacturerID;
    protected String FSlotDescription;
    protected TPKCS11Version FHWVersion;
    protected TPKCS11Version FFWVersion;
    protected boolean FTokenPresent;
    /**
     * A counter rather than a flag: getLoggedIn reports true only when it is above zero, so 0 or
     * any negative value means not logged in.
     */
    protected int FLoggedIn;
    protected String FTokenLabel;
    protected String FTokenManID;
    protected String FTokenModel;
    protected String FTokenSerial;
    protected int FTokenFlags;
    protected int FMaxSessionCount;
    protected int FSessionCount;
    protected int FMaxRwSessionCount;
    protected int FRwSessionCount;
    protected int FMaxPinLen;
    protected int FMinPinLen;
    protected int FTotalPublicMemory;
    protected int FFreePublicMemory;
    protected int FTotalPrivateMemory;
    protected int FFreePrivateMemory;
    /**
     * Parallel to FSupportedPKCS11MechanismInfos: once refreshSupportedAlgorithms has run, index i
     * of each array describes the same mechanism. It starts null, which
     * getSupportedPKCS11MechanismCount reads as zero.
     */
    protected long[] FSupportedPKCS11Mechanisms;
    protected TPKCS11MechanismInfo[] FSupportedPKCS11MechanismInfos;
    /**
     * When true, refresh discards and re-queries the mechanism lists; it is false by default, so
     * refresh leaves the lists as they are.
     */
    protected boolean FAutoRefreshSupportedAlgorithms = false;
    protected long FHandle;
    protected boolean FReadOnly;
    protected TPKCS11Version FTokenHWVersion;
    protected TPKCS11Version FTokenFWVersion;
    protected Date FUTCTime;
    /**
     * Text fields arrive as fixed-width buffers, so each one is converted with its own width; the
     * version structures are stored as they come.
     */
    protected final void setSlotData(long SlotID, TPKCS11SlotInfo SlotInfo){
        FSlotID = SlotID;
        FManufacturerID = SBPKCS11Base.getPKCS11String(SlotInfo.manufacturerID, 32);
        FSlotDescription = SBPKCS11Base.getPKCS11String(SlotInfo.slotDescription, 64);
        FHWVersion = SlotInfo.hardwareVersion;
        FFWVersion = SlotInfo.firmwareVersion;
    }
    /**
     * Copies the token flags along with the strings; pinNeeded reads those flags, so its answer is
     * only as current as the last successful token query.
     */
    protected final void setTokenData(TPKCS11TokenInfo TokenInfo){
        FTokenManID = SBPKCS11Base.getPKCS11String(TokenInfo.manufacturerID, 32);
        FTokenLabel = SBPKCS11Base.getPKCS11String(TokenInfo._label, 32);
        FTokenModel = SBPKCS11Base.getPKCS11String(TokenInfo.model, 16);
        FTokenSerial = SBPKCS11Base.getPKCS11String(TokenInfo.serialNumber, 16);
        FTokenHWVersion = TokenInfo.hardwareVersion;
        FTokenFWVersion = TokenInfo.firmwareVersion;
        FTokenFlags = TokenInfo.flags;
    }
    /**
     * Masks Major to its low 8 bits before the cast, so a Major of 200 comes back as the Java byte
     * -56; callers wanting 0 to 255 must mask again with 0xff. The other version getters work the
     * same way, and each one fails with a null reference if its version has not been stored yet.
     */
    public final byte getSlotHardwareVersionHi(){
        byte result = 0;
        result = (byte)(FHWVersion.Major & 0xff);
        return result;
    }
    public final byte getSlotFirmwareVersionHi(){
        byte result = 0;
        result = (byte)(FFWVersion.Major & 0xff);
        return result;
    }
    public final byte getSlotHardwareVersionLo(){
        byte result = 0;
        result = (byte)(FHWVersion.Minor & 0xff);
        return result;
    }
    public final byte getSlotFirmwareVersionLo(){
        byte result = 0;
        result = (byte)(FFWVersion.Minor & 0xff);
        return result;
    }
    /**
     * Token versions are set only by setTokenData, which refresh calls but refreshSlot does not.
     */
    public final byte getTokenHardwareVersionHi(){
        byte result = 0;
        result = (byte)(FTokenHWVersion.Major & 0xff);
        return result;
    }
    public final byte getTokenFirmwareVersionHi(){
        byte result = 0;
        result = (byte)(FTokenFWVersion.Major & 0xff);
        return result;
    }
    public final byte getTokenHardwareVersionLo(){
        byte result = 0;
        result = (byte)(FTokenHWVersion.Minor & 0xff);
        return result;
    }
    public final byte getTokenFirmwareVersionLo(){
        byte result = 0;
        result = (byte)(FTokenFWVersion.Minor & 0xff);
        return result;
    }
    public final int getConsumerCount(){
        int result = 0;
        int i = 0;
        result = FConsumers.getCount();
        return result;
    }
    public final int getSupportedPKCS11MechanismCount(){
        int result = 0;
        result = FSupportedPKCS11Mechanisms != null ? FSupportedPKCS11Mechanisms.length : 0;
        return result;
    }
    public final TElPKCS11Consumer getConsumer(int Index){
        TElPKCS11Consumer result = null;
        result = (TElPKCS11Consumer)(FConsumers.getItem(Index));
        return result;
    }
    public final boolean getLoggedIn(){
        boolean result = false;
        if((FLoggedIn <= 0)) {
            result = false;
        }
        else {
            result = true;
        }
        return result;
    }
    /**
     * There is no bounds check here: an index outside 0 to the count minus one, or a call before
     * any mechanism list is loaded, fails with the array's own exception.
     */
    public final long getSupportedPKCS11Mechanism(int Index){
        long result = 0L;
        result = FSupportedPKCS11Mechanisms[Index];
        return result;
    }
    public TElPKCS11SlotInfo(){
        // Only the details array starts empty; the mechanism code array stays null until
        // refreshSupportedAlgorithms fills it.
        FSupportedPKCS11MechanismInfos = new TPKCS11MechanismInfo[0/*FPC_DYNARRAYLEN_NIL*/];
    }
    @Override public void Destroy(){
        TPKCS11MechanismInfo mechInfo = null;
        int i = 0;
        // The loop always reads item 0 and ends only once the list is empty, so closeAllSessions
        // must take the consumer out of this slot's list.
        while((FConsumers.getCount() > 0)) {
            ((TElPKCS11Consumer)(FConsumers.getItem(0))).closeAllSessions(this);
        }
        // Frees each stored mechanism detail object once the consumers are gone.
        int infoCount = FSupportedPKCS11MechanismInfos != null ? FSupportedPKCS11MechanismInfos.length : 0;
        for (i = 0; i <= infoCount-1; i++) {
            mechInfo = FSupportedPKCS11MechanismInfos[i];
            Object[] infoRef = new Object[] { mechInfo };
            SBUtils.freeAndNil(infoRef);
            mechInfo = (TPKCS11MechanismInfo)infoRef[0];
        }
        Object[] consumersRef = new Object[] { FConsumers };
        SBUtils.freeAndNil(consumersRef);
        FConsumers = (ArrayList)consumersRef[0];
        super.Destroy();
    }
    public final void addConsumer(TElPKCS11Consumer Consumer){
        FConsumers.add(Consumer);
    }
    public final boolean pinNeeded(){
        boolean result = false;
        // When bit 0x100 of the token flags is set, the token is reported as needing no PIN. With
        // the flags at 0, as before any token query, a PIN is reported as needed.
        if((FTokenFlags & (int)(0x100)) != 0) {
            result = false;
        }
        else {
            result = true;
        }
        return result;
    }
    public final void refresh(){
        Object SlotInfo = null;
        Object TokenInfo = null;
        JNI$Pointer PSlotInfo = null;
        JNI$Pointer PTokenInfo = null;
        long CKRes = 0L;
        TPKCS11MechanismInfo mechInfo = null;
        TPKCS11SlotInfo RSlotInfo;
        // The structure layout depends on the module's alignment, pointer size and long size, so
        // both buffers are built from the module before any call.
        RSlotInfo = new TPKCS11SlotInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
        int i;
        TPKCS11TokenInfo RTokenInfo;
        RTokenInfo = new TPKCS11TokenInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
        try {
            // Old detail objects are freed and both arrays are emptied first. If the slot query
            // then fails, the slot reports no supported mechanisms rather than stale ones.
            if(FAutoRefreshSupportedAlgorithms) {
                int infoCount = FSupportedPKCS11MechanismInfos != null ? FSupportedPKCS11MechanismInfos.length : 0;
                for (i = 0; i <= infoCount-1; i++) {
                    mechInfo = FSupportedPKCS11MechanismInfos[i];
                    Object[] infoRef = new Object[] { mechInfo };
                    SBUtils.freeAndNil(infoRef);
                    mechInfo = (TPKCS11MechanismInfo)infoRef[0];
                }
                FSupportedPKCS11Mechanisms = new long[0/*FPC_DYNARRAYLEN_NIL*/];
                FSupportedPKCS11MechanismInfos = new TPKCS11MechanismInfo[0/*FPC_DYNARRAYLEN_NIL*/];
            }
            PSlotInfo = RSlotInfo.getPointer();
            // The library writes into the structure's native memory, and deserialize then copies
            // it into the Java fields. deserialize runs even when the call failed, but the fields
            // are used only on success.
            CKRes = SBPKCS11Base.c_GetSlotInfo(FModule.getHLib(), (long)(FSlotID), PSlotInfo);
            RSlotInfo.deserialize();
            // A zero result is the success case. The token is queried only after the slot query
            // succeeds, and its result replaces CKRes, so the check below sees whichever call
            // failed first.
            if((CKRes == (long)(0))) {
                setSlotData(FSlotID, RSlotInfo);
                if(FAutoRefreshSupportedAlgorithms) {
                    refreshSupportedAlgorithms();
                }
                PTokenInfo = RTokenInfo.getPointer();
                CKRes = SBPKCS11Base.c_GetTokenInfo(FModule.getHLib(), (long)(FSlotID), PTokenInfo);
                RTokenInfo.deserialize();
            }
            if((CKRes != (long)(0))) {
                // These result codes only clear FTokenPresent and leave the cached token fields
                // unchanged; any other failure goes to pkcs11CheckError.
                if(((CKRes == (long)(3)) || (CKRes == (long)(48)) || (CKRes == (long)(225))) ||
                              ((CKRes == (long)(224)) || (CKRes == (long)(50)) || (CKRes == (long)(6)) ||
                              (CKRes == (long)(5)))) {
                    FTokenPresent = false;
                }
                else {
                    SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 5, CKRes);
                }
            }
            else {
                // Token data is copied only when both queries succeed.
                FTokenPresent = true;
                setTokenData(RTokenInfo);
            }
        } finally {
            // Both native-backed structures are released whether the queries succeeded or threw.
            Object[] slotInfoRef = new Object[] { RSlotInfo };
            SBUtils.freeAndNil(slotInfoRef);
            RSlotInfo = (TPKCS11SlotInfo)slotInfoRef[0];
            Object[] tokenInfoRef = new Object[] { RTokenInfo };
            SBUtils.freeAndNil(tokenInfoRef);
            RTokenInfo = (TPKCS11TokenInfo)tokenInfoRef[0];
        }
    }
    /**
     * Runs the same slot and token queries as refresh, but never updates the token fields or the
     * mechanism lists; only the slot data and FTokenPresent change.
     */
    public final void refreshSlot(){
        Object SlotInfo = null;
        Object TokenInfo = null;
        JNI$Pointer PSlotInfo = null;
        JNI$Pointer PTokenInfo = null;
        TPKCS11SlotInfo RSlotInfo;
        RSlotInfo = new TPKCS11SlotInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
        long CKRes = 0L;
        TPKCS11TokenInfo RTokenInfo;
        RTokenInfo = new TPKCS11TokenInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
        PSlotInfo = RSlotInfo.getPointer();
        CKRes = SBPKCS11Base.c_GetSlotInfo(FModule.getHLib(), (long)(FSlotID), PSlotInfo);
        RSlotInfo.deserialize();
        if((CKRes == (long)(0))) {
            setSlotData(FSlotID, RSlotInfo);
            PTokenInfo = RTokenInfo.getPointer();
            CKRes = SBPKCS11Base.c_GetTokenInfo(FModule.getHLib(), (long)(FSlotID), PTokenInfo);
            RTokenInfo.deserialize();
        }
        if((CKRes != (long)(0))) {
            if(((CKRes == (long)(3)) || (CKRes == (long)(48)) || (CKRes == (long)(225))) ||
                          ((CKRes == (long)(224)) || (CKRes == (long)(50)) || (CKRes == (long)(6)) ||
                          (CKRes == (long)(5)))) {
                FTokenPresent = false;
            }
            else {
                SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 5, CKRes);
            }
        }
        else {
            FTokenPresent = true;
        }
        Object[] slotInfoRef = new Object[] { RSlotInfo };
        SBUtils.freeAndNil(slotInfoRef);
        RSlotInfo = (TPKCS11SlotInfo)slotInfoRef[0];
        Object[] tokenInfoRef = new Object[] { RTokenInfo };
        SBUtils.freeAndNil(tokenInfoRef);
        RTokenInfo = (TPKCS11TokenInfo)tokenInfoRef[0];
    }
    /**
     * Uses two calls to c_GetMechanismList. The first passes a null buffer to learn the count; the
     * second fills a native array of that size, and count is then taken from the second call. For
     * example, a first count of 5 allocates five entries; if the second call reports 4, only
     * indices 0 to 3 are stored.
     */
    public final void refreshSupportedAlgorithms(){
        long[] mechs = new long[0/*FPC_DYNARRAYLEN_NIL*/];
        long count = 0L;
        int i = 0;
        long CKRes = 0L;
        TPKCS11MechanismInfo info = null;
        JNI$Pointer infoPtr = null;
        JNI$Pointer pinnedMechs = null;
        try {
            count = 0L;
            info = new TPKCS11MechanismInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
            {
                long[] countRef = new long[1]; countRef[0] = count;
                CKRes = SBPKCS11Base.c_GetMechanismList(FModule.getHLib(), (long)(FSlotID), JNI$Pointer.getNull(), countRef);
                count = countRef[0];
            }
            // If the count query fails or reports zero mechanisms, both stored arrays are left as
            // they were.
            if((CKRes == (long)(0)) && (count > (long)(0))) {
                pinnedMechs = JNI$Pointer.allocateNativeArray((int)/*CAST*/(count));
                try {
                    {
                        long[] countRef = new long[1]; countRef[0] = count;
                        CKRes = SBPKCS11Base.c_GetMechanismList(FModule.getHLib(), (long)(FSlotID), pinnedMechs, countRef);
                        count = countRef[0];
                    }
                    mechs = pinnedMechs.getNativeArrayAsLongs();
                } finally {
                    // The native array is freed even if the second call throws; on success its
                    // values have already been copied into mechs.
                    pinnedMechs.free();
                }
                if((CKRes == (long)(0))) {
                    // Both arrays are resized to the final count so that they stay aligned index
                    // for index.
                    FSupportedPKCS11Mechanisms = (long[])system.fpc_setlength_dynarr_generic((FSupportedPKCS11Mechanisms), new long[(int)/*CAST*/(count)], false, true);
                    FSupportedPKCS11MechanismInfos = (TPKCS11MechanismInfo[])system.fpc_setlength_dynarr_generic((FSupportedPKCS11MechanismInfos), new TPKCS11MechanismInfo[(int)/*CAST*/(count)], false, true);
                    for (i = 0; i <= (int)(count - 1); i++) {
                        info = new TPKCS11MechanismInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
                        infoPtr = info.getPointer();
                        FSupportedPKCS11Mechanisms[i] = mechs[i];
                        CKRes = SBPKCS11Base.c_GetMechanismInfo(FModule.getHLib(), (long)(FSlotID), mechs[i], infoPtr);
                        // If the details for one mechanism cannot be read, a zeroed entry takes
                        // its place, so the code at index i still has a matching details entry.
                        // The loop then goes on with the next mechanism.
                        if((CKRes != (long)(0))) {
                            Object[] infoRef = new Object[] { info };
                            SBUtils.freeAndNil(infoRef);
                            info = (TPKCS11MechanismInfo)infoRef[0];
                            FSupportedPKCS11MechanismInfos[i] = new TPKCS11MechanismInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
                            FSupportedPKCS11MechanismInfos[i].ulMinKeySize = 0L;
                            FSupportedPKCS11MechanismInfos[i].ulMaxKeySize = 0L;
                            FSupportedPKCS11MechanismInfos[i].flags = 0L;
                        }
                        else {
                            // The library has filled native memory; deserialize moves it into the
                            // Java fields before the object is kept.
                            info.deserialize();
                            FSupportedPKCS11MechanismInfos[i] = info;
                        }
                    }
                }
            }
        } finally {
            mechs = new long[0/*FPC_DYNARRAYLEN_NIL*/];
        }
    }
    public final void removeConsumer(TElPKCS11Consumer Consumer){
        ((java.util.ArrayList) FConsumers).remove(Consumer);
    }
    public boolean getReadOnly(){
        boolean result = false;
        result = FReadOnly;
        return result;
    }
    public String getSlotManufacturerID(){
        String result = "";
        result = FManufacturerID;
        return result;
    }
    public String getSlotDescription(){
        String result = "";
        result = FSlotDescription;
        return result;
    }
    public boolean getTokenPresent(){
        boolean result = false;
        result = FTokenPresent;
        return result;
    }
    public String getTokenManufacturerID(){
        String result = "";
        result = FTokenManID;
        return result;
    }
    public String getTokenLabel(){
        String result = "";
        result = FTokenLabel;
        return result;
    }
    public String getTokenModel(){
        String result = "";
        result = FTokenModel;
        return result;
    }
    public String getTokenSerial(){
        String result = "";
        result = FTokenSerial;
        return result;
    }
    public int getTokenFlags(){
        int result = 0;
        result = FTokenFlags;
        return result;
    }
    public TElPKCS11Module getModule(){
        TElPKCS11Module result = null;
        result = FModule;
        return result;
    }
    public long getSlotID(){
        long result = 0L;
        result = FSlotID;
        return result;
    }
    static public void fpc_init_typed_consts_helper(){
        
    }
    static {
        fpc_init_typed_consts_helper();
    }
} // end TElPKCS11SlotInfo
