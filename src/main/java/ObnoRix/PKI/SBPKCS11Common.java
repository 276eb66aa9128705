/*
 * Holds PKCS#11 (Cryptoki) numbers as static byte, short or int constants, grouped into function
 * codes, return codes, flags, mechanisms, attribute types, certificate types, key types, object
 * classes, session states and user types, plus one table that turns a function code into its C
 * entry-point name. The class declares only static fields and a single static initializer, and
 * that initializer is the only code that runs: it fills PKCS11_FuncNames once, when the class is
 * initialized, so that slot n holds the name whose PKCS11_ code is n. Codes from 0x80 to 0xFF are
 * written as negative byte literals. Values at 0x80000000 are negative Java ints. Several names
 * are aliases that share one value.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.system;

/**
 * Declared final and holding only static state, so every value is read through the class name and
 * no instance is needed for any of them.
 */
public final class SBPKCS11Common 
{
/* PKCS11-related constants */

    public static final byte PKCS11_FUNC_FIRST = 0x0;
    /**
     * Function codes run without a gap from 0x00 here to 0x43 at WaitForSlotEvent, each one above
     * the last, so a loop from PKCS11_FUNC_FIRST to PKCS11_FUNC_LAST inclusive visits each code
     * once. All are at most 0x43 (67), so they widen to a non-negative int and can index
     * PKCS11_FuncNames with no masking.
     */
    public static final byte PKCS11_Initialize = 0x0;
    public static final byte PKCS11_Finalize = 0x1;
    public static final byte PKCS11_GetInfo = 0x2;
    public static final byte PKCS11_GetFunctionList = 0x3;
    public static final byte PKCS11_GetSlotList = 0x4;
    public static final byte PKCS11_GetSlotInfo = 0x5;
    public static final byte PKCS11_GetTokenInfo = 0x6;
    public static final byte PKCS11_GetMechanismList = 0x7;
    public static final byte PKCS11_GetMechanismInfo = 0x8;
    public static final byte PKCS11_InitToken = 0x9;
    public static final byte PKCS11_InitPIN = 0xA;
    public static final byte PKCS11_SetPIN = 0xB;
    public static final byte PKCS11_OpenSession = 0xC;
    public static final byte PKCS11_CloseSession = 0xD;
    public static final byte PKCS11_CloseAllSessions = 0xE;
    public static final byte PKCS11_GetSessionInfo = 0xF;
    public static final byte PKCS11_GetOperationState = 0x10;
    public static final byte PKCS11_SetOperationState = 0x11;
    public static final byte PKCS11_Login = 0x12;
    public static final byte PKCS11_Logout = 0x13;
    public static final byte PKCS11_CreateObject = 0x14;
    public static final byte PKCS11_CopyObject = 0x15;
    public static final byte PKCS11_DestroyObject = 0x16;
    public static final byte PKCS11_GetObjectSize = 0x17;
    public static final byte PKCS11_GetAttributeValue = 0x18;
    public static final byte PKCS11_SetAttributeValue = 0x19;
    public static final byte PKCS11_FindObjectsInit = 0x1A;
    public static final byte PKCS11_FindObjects = 0x1B;
    public static final byte PKCS11_FindObjectsFinal = 0x1C;
    /**
     * Encryption and decryption each take a run of four adjacent codes in Init, single-part,
     * Update, Final order: encryption is 0x1D, 0x1E, 0x1F, 0x20 and decryption 0x21 to 0x24.
     */
    public static final byte PKCS11_EncryptInit = 0x1D;
    public static final byte PKCS11_Encrypt = 0x1E;
    public static final byte PKCS11_EncryptUpdate = 0x1F;
    public static final byte PKCS11_EncryptFinal = 0x20;
    public static final byte PKCS11_DecryptInit = 0x21;
    public static final byte PKCS11_Decrypt = 0x22;
    public static final byte PKCS11_DecryptUpdate = 0x23;
    public static final byte PKCS11_DecryptFinal = 0x24;
    public static final byte PKCS11_DigestInit = 0x25;
    public static final byte PKCS11_Digest = 0x26;
    public static final byte PKCS11_DigestUpdate = 0x27;
    /**
     * DigestKey sits between DigestUpdate and DigestFinal, so the digest run is five codes, 0x25
     * to 0x29, not four as for encryption.
     */
    public static final byte PKCS11_DigestKey = 0x28;
    public static final byte PKCS11_DigestFinal = 0x29;
    public static final byte PKCS11_SignInit = 0x2A;
    public static final byte PKCS11_Sign = 0x2B;
    public static final byte PKCS11_SignUpdate = 0x2C;
    public static final byte PKCS11_SignFinal = 0x2D;
    public static final byte PKCS11_SignRecoverInit = 0x2E;
    public static final byte PKCS11_SignRecover = 0x2F;
    public static final byte PKCS11_VerifyInit = 0x30;
    public static final byte PKCS11_Verify = 0x31;
    public static final byte PKCS11_VerifyUpdate = 0x32;
    public static final byte PKCS11_VerifyFinal = 0x33;
    public static final byte PKCS11_VerifyRecoverInit = 0x34;
    public static final byte PKCS11_VerifyRecover = 0x35;
    /**
     * The four combined update operations take the adjacent codes 0x36 to 0x39, after the
     * verify-recover pair and before key generation.
     */
    public static final byte PKCS11_DigestEncryptUpdate = 0x36;
    public static final byte PKCS11_DecryptDigestUpdate = 0x37;
    public static final byte PKCS11_SignEncryptUpdate = 0x38;
    public static final byte PKCS11_DecryptVerifyUpdate = 0x39;
    public static final byte PKCS11_GenerateKey = 0x3A;
    public static final byte PKCS11_GenerateKeyPair = 0x3B;
    public static final byte PKCS11_WrapKey = 0x3C;
    public static final byte PKCS11_UnwrapKey = 0x3D;
    public static final byte PKCS11_DeriveKey = 0x3E;
    public static final byte PKCS11_SeedRandom = 0x3F;
    public static final byte PKCS11_GenerateRandom = 0x40;
    public static final byte PKCS11_GetFunctionStatus = 0x41;
    public static final byte PKCS11_CancelFunction = 0x42;
    public static final byte PKCS11_WaitForSlotEvent = 0x43;
    /**
     * Equals PKCS11_WaitForSlotEvent, so it is an inclusive upper bound. PKCS11_FUNC_LAST -
     * PKCS11_FUNC_FIRST + 1 = 0x43 - 0 + 1 = 68, which matches the array length below and the
     * count of slots the static initializer fills. These three must change together: a code above
     * 0x43 would index past the end of the array.
     */
    public static final byte PKCS11_FUNC_LAST = 0x43;
    /**
     * Indexed directly by a function code: PKCS11_FuncNames[PKCS11_Login] uses index 0x12 = 18 and
     * yields "C_Login". An index outside 0 to 67 throws ArrayIndexOutOfBoundsException. The field
     * is public and not final, so any code can replace the array or its entries after the static
     * initializer has run.
     */
    public static String[] PKCS11_FuncNames = new String[68];

    /**
     * Runs once, when the class is initialized. Reading a compile-time constant such as
     * PKCS11_Login does not initialize the class, because the compiler inlines its value. The
     * first read of PKCS11_FuncNames or SB_NULL_PTR does initialize it, so the names are in place
     * before that read returns.
     */
    static 
    {
        // The runtime helper gets the new array and start index 0 before any name is stored.
        // Whatever it does to the slots therefore happens first, and the assignments that follow
        // decide the final contents.
        system.fpc_initialize_array_unicodestring(PKCS11_FuncNames, 0);
        // Slots are written with literal indices, not through the PKCS11_ constants, so the
        // pairing holds only while each literal equals the matching code. For example, slot 12
        // gets "C_OpenSession" and PKCS11_OpenSession is 0xC = 12. Each name is "C_" followed by
        // the suffix of the constant with the same value.
        PKCS11_FuncNames[0] = "C_Initialize";
        PKCS11_FuncNames[1] = "C_Finalize";
        PKCS11_FuncNames[2] = "C_GetInfo";
        PKCS11_FuncNames[3] = "C_GetFunctionList";
        PKCS11_FuncNames[4] = "C_GetSlotList";
        PKCS11_FuncNames[5] = "C_GetSlotInfo";
        PKCS11_FuncNames[6] = "C_GetTokenInfo";
        PKCS11_FuncNames[7] = "C_GetMechanismList";
        PKCS11_FuncNames[8] = "C_GetMechanismInfo";
        PKCS11_FuncNames[9] = "C_InitToken";
        PKCS11_FuncNames[10] = "C_InitPIN";
        PKCS11_FuncNames[11] = "C_SetPIN";
        PKCS11_FuncNames[12] = "C_OpenSession";
        PKCS11_FuncNames[13] = "C_CloseSession";
        PKCS11_FuncNames[14] = "C_CloseAllSessions";
        PKCS11_FuncNames[15] = "C_GetSessionInfo";
        PKCS11_FuncNames[16] = "C_GetOperationState";
        PKCS11_FuncNames[17] = "C_SetOperationState";
        PKCS11_FuncNames[18] = "C_Login";
        PKCS11_FuncNames[19] = "C_Logout";
        PKCS11_FuncNames[20] = "C_CreateObject";
        PKCS11_FuncNames[21] = "C_CopyObject";
        PKCS11_FuncNames[22] = "C_DestroyObject";
        PKCS11_FuncNames[23] = "C_GetObjectSize";
        PKCS11_FuncNames[24] = "C_GetAttributeValue";
        PKCS11_FuncNames[25] = "C_SetAttributeValue";
        PKCS11_FuncNames[26] = "C_FindObjectsInit";
        PKCS11_FuncNames[27] = "C_FindObjects";
        PKCS11_FuncNames[28] = "C_FindObjectsFinal";
        PKCS11_FuncNames[29] = "C_EncryptInit";
        PKCS11_FuncNames[30] = "C_Encrypt";
        PKCS11_FuncNames[31] = "C_EncryptUpdate";
        PKCS11_FuncNames[32] = "C_EncryptFinal";
        // Index 33 is 0x21, the value of PKCS11_DecryptInit, and starts the four decryption slots
        // 33 to 36.
        PKCS11_FuncNames[33] = "C_DecryptInit";
        PKCS11_FuncNames[34] = "C_Decrypt";
        PKCS11_FuncNames[35] = "C_DecryptUpdate";
        PKCS11_FuncNames[36] = "C_DecryptFinal";
        PKCS11_FuncNames[37] = "C_DigestInit";
        PKCS11_FuncNames[38] = "C_Digest";
        PKCS11_FuncNames[39] = "C_DigestUpdate";
        PKCS11_FuncNames[40] = "C_DigestKey";
        PKCS11_FuncNames[41] = "C_DigestFinal";
        PKCS11_FuncNames[42] = "C_SignInit";
        PKCS11_FuncNames[43] = "C_Sign";
        PKCS11_FuncNames[44] = "C_SignUpdate";
        PKCS11_FuncNames[45] = "C_SignFinal";
        PKCS11_FuncNames[46] = "C_SignRecoverInit";
        PKCS11_FuncNames[47] = "C_SignRecover";
        PKCS11_FuncNames[48] = "C_VerifyInit";
        PKCS11_FuncNames[49] = "C_Verify";
        PKCS11_FuncNames[50] = "C_VerifyUpdate";
        PKCS11_FuncNames[51] = "C_VerifyFinal";
        PKCS11_FuncNames[52] = "C_VerifyRecoverInit";
        PKCS11_FuncNames[53] = "C_VerifyRecover";
        // Index 54 is 0x36, the value of PKCS11_DigestEncryptUpdate, so the four combined-update
        // names fill slots 54 to 57.
        PKCS11_FuncNames[54] = "C_DigestEncryptUpdate";
        PKCS11_FuncNames[55] = "C_DecryptDigestUpdate";
        PKCS11_FuncNames[56] = "C_SignEncryptUpdate";
        PKCS11_FuncNames[57] = "C_DecryptVerifyUpdate";
        PKCS11_FuncNames[58] = "C_GenerateKey";
        PKCS11_FuncNames[59] = "C_GenerateKeyPair";
        PKCS11_FuncNames[60] = "C_WrapKey";
        PKCS11_FuncNames[61] = "C_UnwrapKey";
        PKCS11_FuncNames[62] = "C_DeriveKey";
        PKCS11_FuncNames[63] = "C_SeedRandom";
        PKCS11_FuncNames[64] = "C_GenerateRandom";
        PKCS11_FuncNames[65] = "C_GetFunctionStatus";
        PKCS11_FuncNames[66] = "C_CancelFunction";
        // Index 67 is 0x43, the value of PKCS11_FUNC_LAST. Indices 0 through 67 are each assigned
        // exactly once, so no slot is left unset by this block.
        PKCS11_FuncNames[67] = "C_WaitForSlotEvent";
    }

/* PKCS11 constant values */

    public static final byte SB_CK_TRUE = 0x1;
    /**
     * One and zero are the boolean values used in this pair. SB_CK_B_TRUE further down holds the
     * byte 0xFF instead, so the two true values are not interchangeable in an equality test.
     */
    public static final byte SB_CK_FALSE = 0x0;

/* PKCS11 errors */

    public static final byte SB_CKR_OK = 0x0;
    /**
     * Return codes from 0x00 to 0x7F are positive bytes, and widening keeps their value, so an int
     * result compares directly: rv == SB_CKR_CANCEL holds for rv = 1. From
     * SB_CKR_OBJECT_HANDLE_INVALID on, byte codes are negative literals; from 0x100 on they are
     * shorts.
     */
    public static final byte SB_CKR_CANCEL = 0x1;
    public static final byte SB_CKR_HOST_MEMORY = 0x2;
    public static final byte SB_CKR_SLOT_ID_INVALID = 0x3;
    public static final byte SB_CKR_GENERAL_ERROR = 0x5;
    public static final byte SB_CKR_FUNCTION_FAILED = 0x6;
    public static final byte SB_CKR_ARGUMENTS_BAD = 0x7;
    public static final byte SB_CKR_NO_EVENT = 0x8;
    public static final byte SB_CKR_NEED_TO_CREATE_THREADS = 0x9;
    public static final byte SB_CKR_CANT_LOCK = 0xA;
    public static final byte SB_CKR_ATTRIBUTE_READ_ONLY = 0x10;
    public static final byte SB_CKR_ATTRIBUTE_SENSITIVE = 0x11;
    public static final byte SB_CKR_ATTRIBUTE_TYPE_INVALID = 0x12;
    public static final byte SB_CKR_ATTRIBUTE_VALUE_INVALID = 0x13;
    public static final byte SB_CKR_DATA_INVALID = 0x20;
    public static final byte SB_CKR_DATA_LEN_RANGE = 0x21;
    public static final byte SB_CKR_DEVICE_ERROR = 0x30;
    public static final byte SB_CKR_DEVICE_MEMORY = 0x31;
    public static final byte SB_CKR_DEVICE_REMOVED = 0x32;
    public static final byte SB_CKR_ENCRYPTED_DATA_INVALID = 0x40;
    public static final byte SB_CKR_ENCRYPTED_DATA_LEN_RANGE = 0x41;
    public static final byte SB_CKR_FUNCTION_CANCELED = 0x50;
    public static final byte SB_CKR_FUNCTION_NOT_PARALLEL = 0x51;
    public static final byte SB_CKR_FUNCTION_NOT_SUPPORTED = 0x54;
    public static final byte SB_CKR_KEY_HANDLE_INVALID = 0x60;
    public static final byte SB_CKR_KEY_SIZE_RANGE = 0x62;
    public static final byte SB_CKR_KEY_TYPE_INCONSISTENT = 0x63;
    public static final byte SB_CKR_KEY_NOT_NEEDED = 0x64;
    public static final byte SB_CKR_KEY_CHANGED = 0x65;
    public static final byte SB_CKR_KEY_NEEDED = 0x66;
    public static final byte SB_CKR_KEY_INDIGESTIBLE = 0x67;
    public static final byte SB_CKR_KEY_FUNCTION_NOT_PERMITTED = 0x68;
    public static final byte SB_CKR_KEY_NOT_WRAPPABLE = 0x69;
    public static final byte SB_CKR_KEY_UNEXTRACTABLE = 0x6A;
    public static final byte SB_CKR_MECHANISM_INVALID = 0x70;
    public static final byte SB_CKR_MECHANISM_PARAM_INVALID = 0x71;
    /**
     * As a byte, -0x7E has the bit pattern 0x82. Widening gives the int -126, so an int result of
     * 0x82 (130) is not == to this constant. SB_CKR_OBJECT_HANDLE_INVALID & 0xFF yields 130.
     */
    public static final byte SB_CKR_OBJECT_HANDLE_INVALID = -0x7E;
    public static final byte SB_CKR_OPERATION_ACTIVE = -0x70;
    public static final byte SB_CKR_OPERATION_NOT_INITIALIZED = -0x6F;
    /**
     * The PIN codes map by two's complement to 0xA0 through 0xA4: -0x60 is 0xA0 and -0x5C is 0xA4.
     */
    public static final byte SB_CKR_PIN_INCORRECT = -0x60;
    public static final byte SB_CKR_PIN_INVALID = -0x5F;
    public static final byte SB_CKR_PIN_LEN_RANGE = -0x5E;
    public static final byte SB_CKR_PIN_EXPIRED = -0x5D;
    public static final byte SB_CKR_PIN_LOCKED = -0x5C;
    /**
     * The session codes map to 0xB0 through 0xB8, from -0x50 (0xB0) to -0x48 (0xB8).
     */
    public static final byte SB_CKR_SESSION_CLOSED = -0x50;
    public static final byte SB_CKR_SESSION_COUNT = -0x4F;
    public static final byte SB_CKR_SESSION_HANDLE_INVALID = -0x4D;
    public static final byte SB_CKR_SESSION_PARALLEL_NOT_SUPPORTED = -0x4C;
    public static final byte SB_CKR_SESSION_READ_ONLY = -0x4B;
    public static final byte SB_CKR_SESSION_EXISTS = -0x4A;
    public static final byte SB_CKR_SESSION_READ_ONLY_EXISTS = -0x49;
    public static final byte SB_CKR_SESSION_READ_WRITE_SO_EXISTS = -0x48;
    /**
     * The same rule holds for the later groups: -0x40 is 0xC0 for signatures, -0x30 is 0xD0 for
     * templates, -0x20 is 0xE0 for tokens and -0x10 is 0xF0 for unwrapping keys, down to -0xE,
     * which is 0xF2.
     */
    public static final byte SB_CKR_SIGNATURE_INVALID = -0x40;
    public static final byte SB_CKR_SIGNATURE_LEN_RANGE = -0x3F;
    public static final byte SB_CKR_TEMPLATE_INCOMPLETE = -0x30;
    public static final byte SB_CKR_TEMPLATE_INCONSISTENT = -0x2F;
    public static final byte SB_CKR_TOKEN_NOT_PRESENT = -0x20;
    public static final byte SB_CKR_TOKEN_NOT_RECOGNIZED = -0x1F;
    public static final byte SB_CKR_TOKEN_WRITE_PROTECTED = -0x1E;
    public static final byte SB_CKR_UNWRAPPING_KEY_HANDLE_INVALID = -0x10;
    public static final byte SB_CKR_UNWRAPPING_KEY_SIZE_RANGE = -0xF;
    public static final byte SB_CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT = -0xE;
    /**
     * From here the codes exceed a byte and are positive shorts, so widening to int keeps the
     * value: 0x100 stays 256 and no mask is needed.
     */
    public static final short SB_CKR_USER_ALREADY_LOGGED_IN = 0x100;
    public static final short SB_CKR_USER_NOT_LOGGED_IN = 0x101;
    public static final short SB_CKR_USER_PIN_NOT_INITIALIZED = 0x102;
    public static final short SB_CKR_USER_TYPE_INVALID = 0x103;
    public static final short SB_CKR_USER_ANOTHER_ALREADY_LOGGED_IN = 0x104;
    public static final short SB_CKR_USER_TOO_MANY_TYPES = 0x105;
    public static final short SB_CKR_WRAPPED_KEY_INVALID = 0x110;
    public static final short SB_CKR_WRAPPED_KEY_LEN_RANGE = 0x112;
    public static final short SB_CKR_WRAPPING_KEY_HANDLE_INVALID = 0x113;
    public static final short SB_CKR_WRAPPING_KEY_SIZE_RANGE = 0x114;
    public static final short SB_CKR_WRAPPING_KEY_TYPE_INCONSISTENT = 0x115;
    public static final short SB_CKR_RANDOM_SEED_NOT_SUPPORTED = 0x120;
    public static final short SB_CKR_RANDOM_NO_RNG = 0x121;
    public static final short SB_CKR_BUFFER_TOO_SMALL = 0x150;
    public static final short SB_CKR_SAVED_STATE_INVALID = 0x160;
    public static final short SB_CKR_INFORMATION_SENSITIVE = 0x170;
    public static final short SB_CKR_STATE_UNSAVEABLE = 0x180;
    public static final short SB_CKR_CRYPTOKI_NOT_INITIALIZED = 0x190;
    public static final short SB_CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;
    public static final short SB_CKR_MUTEX_BAD = 0x1A0;
    public static final short SB_CKR_MUTEX_NOT_LOCKED = 0x1A1;
    /**
     * 0x80000000 does not fit a positive int, so this int is Integer.MIN_VALUE, -2147483648.
     * Widened to long it stays negative; & 0xFFFFFFFFL gives 2147483648. The proxy code below,
     * 0x80000001, is -2147483647 as an int.
     */
    public static final int SB_CKR_VENDOR_DEFINED = 0x80000000;

/* Our errors */

    public static final int SB_CKR_SBPKCS11PROXY_UNHANDLED_EXCEPTION = 0x80000001;

/* PKCS11 types */

    public static final int SB_PKCS11_VENDOR_DEFINED = 0x80000000;

/* PKCS11 token and slot flags */

    public static final byte SB_CKF_TOKEN_PRESENT = 0x1;
    /**
     * The slot flags are separate bits and combine with |. A removable hardware slot that holds a
     * token reports 0x1 | 0x2 | 0x4 = 0x7, and (flags & SB_CKF_HW_SLOT) != 0 tests one bit.
     */
    public static final byte SB_CKF_REMOVABLE_DEVICE = 0x2;
    public static final byte SB_CKF_HW_SLOT = 0x4;
    /**
     * Uses bit 0x1, as do SB_CKF_TOKEN_PRESENT and SB_CKF_RNG. Its meaning therefore depends on
     * which flags argument or field the value belongs to, not on the number alone.
     */
    public static final byte SB_CKF_DONT_BLOCK = 0x1;
    /**
     * Token flags start here, each a single bit. A token that needs login, has a user PIN set and
     * is initialized reports 0x4 | 0x8 | 0x400 = 0x40C.
     */
    public static final byte SB_CKF_RNG = 0x1;
    public static final byte SB_CKF_WRITE_PROTECTED = 0x2;
    public static final byte SB_CKF_LOGIN_REQUIRED = 0x4;
    public static final byte SB_CKF_USER_PIN_INITIALIZED = 0x8;
    public static final byte SB_CKF_RESTORE_KEY_NOT_NEEDED = 0x20;
    public static final byte SB_CKF_CLOCK_ON_TOKEN = 0x40;
    public static final short SB_CKF_PROTECTED_AUTHENTICATION_PATH = 0x100;
    public static final short SB_CKF_DUAL_CRYPTO_OPERATIONS = 0x200;
    public static final short SB_CKF_TOKEN_INITIALIZED = 0x400;
    public static final short SB_CKF_SECONDARY_AUTHENTICATION = 0x800;
    /**
     * The PIN-state flags fill bits 16 to 23: user flags 0x10000 to 0x80000, security-officer
     * flags 0x100000 to 0x800000. They are positive ints, so (flags & SB_CKF_SO_PIN_LOCKED) != 0
     * works on an int flags word without masking.
     */
    public static final int SB_CKF_USER_PIN_COUNT_LOW = 0x10000;
    public static final int SB_CKF_USER_PIN_FINAL_TRY = 0x20000;
    public static final int SB_CKF_USER_PIN_LOCKED = 0x40000;
    public static final int SB_CKF_USER_PIN_TO_BE_CHANGED = 0x80000;
    public static final int SB_CKF_SO_PIN_COUNT_LOW = 0x100000;
    public static final int SB_CKF_SO_PIN_FINAL_TRY = 0x200000;
    public static final int SB_CKF_SO_PIN_LOCKED = 0x400000;
    public static final int SB_CKF_SO_PIN_TO_BE_CHANGED = 0x800000;

/* PKCS11 mechanism identifiers */

    public static final byte SB_CKM_RSA_PKCS_KEY_PAIR_GEN = 0x0;
    /**
     * Mechanisms from 0x00 to 0x45 are positive bytes. From SB_CKM_RC2_KEY_GEN on they are shorts;
     * the largest short here is 0x2002, well below the 0x7FFF limit.
     */
    public static final byte SB_CKM_RSA_PKCS = 0x1;
    public static final byte SB_CKM_RSA_9796 = 0x2;
    public static final byte SB_CKM_RSA_X_509 = 0x3;
    public static final byte SB_CKM_MD2_RSA_PKCS = 0x4;
    public static final byte SB_CKM_MD5_RSA_PKCS = 0x5;
    public static final byte SB_CKM_SHA1_RSA_PKCS = 0x6;
    public static final byte SB_CKM_RIPEMD128_RSA_PKCS = 0x7;
    public static final byte SB_CKM_RIPEMD160_RSA_PKCS = 0x8;
    public static final byte SB_CKM_RSA_PKCS_OAEP = 0x9;
    public static final byte SB_CKM_RSA_X9_31_KEY_PAIR_GEN = 0xA;
    public static final byte SB_CKM_RSA_X9_31 = 0xB;
    public static final byte SB_CKM_SHA1_RSA_X9_31 = 0xC;
    public static final byte SB_CKM_RSA_PKCS_PSS = 0xD;
    public static final byte SB_CKM_SHA1_RSA_PKCS_PSS = 0xE;
    public static final byte SB_CKM_DSA_KEY_PAIR_GEN = 0x10;
    public static final byte SB_CKM_DSA = 0x11;
    public static final byte SB_CKM_DSA_SHA1 = 0x12;
    public static final byte SB_CKM_DH_PKCS_KEY_PAIR_GEN = 0x20;
    public static final byte SB_CKM_DH_PKCS_DERIVE = 0x21;
    public static final byte SB_CKM_X9_42_DH_KEY_PAIR_GEN = 0x30;
    public static final byte SB_CKM_X9_42_DH_DERIVE = 0x31;
    public static final byte SB_CKM_X9_42_DH_HYBRID_DERIVE = 0x32;
    public static final byte SB_CKM_X9_42_MQV_DERIVE = 0x33;
    /**
     * The SHA-2 RSA signature mechanisms take 0x40 to 0x45 and are declared after the 0x30 group,
     * which keeps numeric order in this block.
     */
    public static final byte SB_CKM_SHA256_RSA_PKCS = 0x40;
    public static final byte SB_CKM_SHA384_RSA_PKCS = 0x41;
    public static final byte SB_CKM_SHA512_RSA_PKCS = 0x42;
    public static final byte SB_CKM_SHA256_RSA_PKCS_PSS = 0x43;
    public static final byte SB_CKM_SHA384_RSA_PKCS_PSS = 0x44;
    public static final byte SB_CKM_SHA512_RSA_PKCS_PSS = 0x45;
    public static final short SB_CKM_RC2_KEY_GEN = 0x100;
    public static final short SB_CKM_RC2_ECB = 0x101;
    public static final short SB_CKM_RC2_CBC = 0x102;
    public static final short SB_CKM_RC2_MAC = 0x103;
    public static final short SB_CKM_RC2_MAC_GENERAL = 0x104;
    public static final short SB_CKM_RC2_CBC_PAD = 0x105;
    public static final short SB_CKM_RC4_KEY_GEN = 0x110;
    public static final short SB_CKM_RC4 = 0x111;
    public static final short SB_CKM_DES_KEY_GEN = 0x120;
    public static final short SB_CKM_DES_ECB = 0x121;
    public static final short SB_CKM_DES_CBC = 0x122;
    public static final short SB_CKM_DES_MAC = 0x123;
    public static final short SB_CKM_DES_MAC_GENERAL = 0x124;
    public static final short SB_CKM_DES_CBC_PAD = 0x125;
    public static final short SB_CKM_DES2_KEY_GEN = 0x130;
    public static final short SB_CKM_DES3_KEY_GEN = 0x131;
    public static final short SB_CKM_DES3_ECB = 0x132;
    public static final short SB_CKM_DES3_CBC = 0x133;
    public static final short SB_CKM_DES3_MAC = 0x134;
    public static final short SB_CKM_DES3_MAC_GENERAL = 0x135;
    public static final short SB_CKM_DES3_CBC_PAD = 0x136;
    public static final short SB_CKM_CDMF_KEY_GEN = 0x140;
    public static final short SB_CKM_CDMF_ECB = 0x141;
    public static final short SB_CKM_CDMF_CBC = 0x142;
    public static final short SB_CKM_CDMF_MAC = 0x143;
    public static final short SB_CKM_CDMF_MAC_GENERAL = 0x144;
    public static final short SB_CKM_CDMF_CBC_PAD = 0x145;
    public static final short SB_CKM_MD2 = 0x200;
    public static final short SB_CKM_MD2_HMAC = 0x201;
    public static final short SB_CKM_MD2_HMAC_GENERAL = 0x202;
    public static final short SB_CKM_MD5 = 0x210;
    public static final short SB_CKM_MD5_HMAC = 0x211;
    public static final short SB_CKM_MD5_HMAC_GENERAL = 0x212;
    public static final short SB_CKM_SHA_1 = 0x220;
    public static final short SB_CKM_SHA_1_HMAC = 0x221;
    public static final short SB_CKM_SHA_1_HMAC_GENERAL = 0x222;
    public static final short SB_CKM_RIPEMD128 = 0x230;
    public static final short SB_CKM_RIPEMD128_HMAC = 0x231;
    public static final short SB_CKM_RIPEMD128_HMAC_GENERAL = 0x232;
    public static final short SB_CKM_RIPEMD160 = 0x240;
    public static final short SB_CKM_RIPEMD160_HMAC = 0x241;
    public static final short SB_CKM_RIPEMD160_HMAC_GENERAL = 0x242;
    public static final short SB_CKM_CAST_KEY_GEN = 0x300;
    public static final short SB_CKM_CAST_ECB = 0x301;
    public static final short SB_CKM_CAST_CBC = 0x302;
    public static final short SB_CKM_CAST_MAC = 0x303;
    public static final short SB_CKM_CAST_MAC_GENERAL = 0x304;
    public static final short SB_CKM_CAST_CBC_PAD = 0x305;
    public static final short SB_CKM_CAST3_KEY_GEN = 0x310;
    public static final short SB_CKM_CAST3_ECB = 0x311;
    public static final short SB_CKM_CAST3_CBC = 0x312;
    public static final short SB_CKM_CAST3_MAC = 0x313;
    public static final short SB_CKM_CAST3_MAC_GENERAL = 0x314;
    public static final short SB_CKM_CAST3_CBC_PAD = 0x315;
    public static final short SB_CKM_CAST5_KEY_GEN = 0x320;
    /**
     * Shares 0x320 with SB_CKM_CAST5_KEY_GEN, and each CAST5 name in this block has a CAST128 twin
     * of the same value. A switch may carry only one of each pair as a case label, because
     * duplicate labels do not compile.
     */
    public static final short SB_CKM_CAST128_KEY_GEN = 0x320;
    public static final short SB_CKM_CAST5_ECB = 0x321;
    public static final short SB_CKM_CAST128_ECB = 0x321;
    public static final short SB_CKM_CAST5_CBC = 0x322;
    public static final short SB_CKM_CAST128_CBC = 0x322;
    public static final short SB_CKM_CAST5_MAC = 0x323;
    public static final short SB_CKM_CAST128_MAC = 0x323;
    public static final short SB_CKM_CAST5_MAC_GENERAL = 0x324;
    public static final short SB_CKM_CAST128_MAC_GENERAL = 0x324;
    public static final short SB_CKM_CAST5_CBC_PAD = 0x325;
    public static final short SB_CKM_CAST128_CBC_PAD = 0x325;
    public static final short SB_CKM_RC5_KEY_GEN = 0x330;
    public static final short SB_CKM_RC5_ECB = 0x331;
    public static final short SB_CKM_RC5_CBC = 0x332;
    public static final short SB_CKM_RC5_MAC = 0x333;
    public static final short SB_CKM_RC5_MAC_GENERAL = 0x334;
    public static final short SB_CKM_RC5_CBC_PAD = 0x335;
    public static final short SB_CKM_IDEA_KEY_GEN = 0x340;
    public static final short SB_CKM_IDEA_ECB = 0x341;
    public static final short SB_CKM_IDEA_CBC = 0x342;
    public static final short SB_CKM_IDEA_MAC = 0x343;
    public static final short SB_CKM_IDEA_MAC_GENERAL = 0x344;
    public static final short SB_CKM_IDEA_CBC_PAD = 0x345;
    public static final short SB_CKM_GENERIC_SECRET_KEY_GEN = 0x350;
    public static final short SB_CKM_CONCATENATE_BASE_AND_KEY = 0x360;
    public static final short SB_CKM_CONCATENATE_BASE_AND_DATA = 0x362;
    public static final short SB_CKM_CONCATENATE_DATA_AND_BASE = 0x363;
    public static final short SB_CKM_XOR_BASE_AND_DATA = 0x364;
    public static final short SB_CKM_EXTRACT_KEY_FROM_KEY = 0x365;
    public static final short SB_CKM_SSL3_PRE_MASTER_KEY_GEN = 0x370;
    public static final short SB_CKM_SSL3_MASTER_KEY_DERIVE = 0x371;
    public static final short SB_CKM_SSL3_KEY_AND_MAC_DERIVE = 0x372;
    public static final short SB_CKM_SSL3_MASTER_KEY_DERIVE_DH = 0x373;
    public static final short SB_CKM_TLS_PRE_MASTER_KEY_GEN = 0x374;
    public static final short SB_CKM_TLS_MASTER_KEY_DERIVE = 0x375;
    public static final short SB_CKM_TLS_KEY_AND_MAC_DERIVE = 0x376;
    public static final short SB_CKM_TLS_MASTER_KEY_DERIVE_DH = 0x377;
    public static final short SB_CKM_SSL3_MD5_MAC = 0x380;
    public static final short SB_CKM_SSL3_SHA1_MAC = 0x381;
    public static final short SB_CKM_MD5_KEY_DERIVATION = 0x390;
    public static final short SB_CKM_MD2_KEY_DERIVATION = 0x391;
    public static final short SB_CKM_SHA1_KEY_DERIVATION = 0x392;
    public static final short SB_CKM_PBE_MD2_DES_CBC = 0x3A0;
    public static final short SB_CKM_PBE_MD5_DES_CBC = 0x3A1;
    public static final short SB_CKM_PBE_MD5_CAST_CBC = 0x3A2;
    public static final short SB_CKM_PBE_MD5_CAST3_CBC = 0x3A3;
    public static final short SB_CKM_PBE_MD5_CAST5_CBC = 0x3A4;
    /**
     * Alias of SB_CKM_PBE_MD5_CAST5_CBC at 0x3A4. The next pair shares 0x3A5 in the same way.
     */
    public static final short SB_CKM_PBE_MD5_CAST128_CBC = 0x3A4;
    public static final short SB_CKM_PBE_SHA1_CAST5_CBC = 0x3A5;
    public static final short SB_CKM_PBE_SHA1_CAST128_CBC = 0x3A5;
    public static final short SB_CKM_PBE_SHA1_RC4_128 = 0x3A6;
    public static final short SB_CKM_PBE_SHA1_RC4_40 = 0x3A7;
    public static final short SB_CKM_PBE_SHA1_DES3_EDE_CBC = 0x3A8;
    public static final short SB_CKM_PBE_SHA1_DES2_EDE_CBC = 0x3A9;
    public static final short SB_CKM_PBE_SHA1_RC2_128_CBC = 0x3AA;
    public static final short SB_CKM_PBE_SHA1_RC2_40_CBC = 0x3AB;
    public static final short SB_CKM_PKCS5_PBKD2 = 0x3B0;
    public static final short SB_CKM_PBA_SHA1_WITH_SHA1_HMAC = 0x3C0;
    public static final short SB_CKM_KEY_WRAP_LYNKS = 0x400;
    public static final short SB_CKM_KEY_WRAP_SET_OAEP = 0x401;
    public static final short SB_CKM_CMS_SIG = 0x500;
    /**
     * The SKIPJACK, KEA, FORTEZZA, BATON, EC, JUNIPER and AES families sit between 0x1000 and
     * 0x1085, each family on its own 0x10 boundary.
     */
    public static final short SB_CKM_SKIPJACK_KEY_GEN = 0x1000;
    public static final short SB_CKM_SKIPJACK_ECB64 = 0x1001;
    public static final short SB_CKM_SKIPJACK_CBC64 = 0x1002;
    public static final short SB_CKM_SKIPJACK_OFB64 = 0x1003;
    public static final short SB_CKM_SKIPJACK_CFB64 = 0x1004;
    public static final short SB_CKM_SKIPJACK_CFB32 = 0x1005;
    public static final short SB_CKM_SKIPJACK_CFB16 = 0x1006;
    public static final short SB_CKM_SKIPJACK_CFB8 = 0x1007;
    public static final short SB_CKM_SKIPJACK_WRAP = 0x1008;
    public static final short SB_CKM_SKIPJACK_PRIVATE_WRAP = 0x1009;
    public static final short SB_CKM_SKIPJACK_RELAYX = 0x100A;
    public static final short SB_CKM_KEA_KEY_PAIR_GEN = 0x1010;
    public static final short SB_CKM_KEA_KEY_DERIVE = 0x1011;
    public static final short SB_CKM_FORTEZZA_TIMESTAMP = 0x1020;
    public static final short SB_CKM_BATON_KEY_GEN = 0x1030;
    public static final short SB_CKM_BATON_ECB128 = 0x1031;
    public static final short SB_CKM_BATON_ECB96 = 0x1032;
    public static final short SB_CKM_BATON_CBC128 = 0x1033;
    public static final short SB_CKM_BATON_COUNTER = 0x1034;
    public static final short SB_CKM_BATON_SHUFFLE = 0x1035;
    public static final short SB_CKM_BATON_WRAP = 0x1036;
    public static final short SB_CKM_ECDSA_KEY_PAIR_GEN = 0x1040;
    /**
     * Same value 0x1040 as SB_CKM_ECDSA_KEY_PAIR_GEN, so both names select one mechanism.
     */
    public static final short SB_CKM_EC_KEY_PAIR_GEN = 0x1040;
    public static final short SB_CKM_ECDSA = 0x1041;
    public static final short SB_CKM_ECDSA_SHA1 = 0x1042;
    public static final short SB_CKM_ECDH1_DERIVE = 0x1050;
    public static final short SB_CKM_ECDH1_COFACTOR_DERIVE = 0x1051;
    public static final short SB_CKM_ECMQV_DERIVE = 0x1052;
    public static final short SB_CKM_JUNIPER_KEY_GEN = 0x1060;
    public static final short SB_CKM_JUNIPER_ECB128 = 0x1061;
    public static final short SB_CKM_JUNIPER_CBC128 = 0x1062;
    public static final short SB_CKM_JUNIPER_COUNTER = 0x1063;
    public static final short SB_CKM_JUNIPER_SHUFFLE = 0x1064;
    public static final short SB_CKM_JUNIPER_WRAP = 0x1065;
    public static final short SB_CKM_FASTHASH = 0x1070;
    public static final short SB_CKM_AES_KEY_GEN = 0x1080;
    public static final short SB_CKM_AES_ECB = 0x1081;
    public static final short SB_CKM_AES_CBC = 0x1082;
    public static final short SB_CKM_AES_MAC = 0x1083;
    public static final short SB_CKM_AES_MAC_GENERAL = 0x1084;
    public static final short SB_CKM_AES_CBC_PAD = 0x1085;
    /**
     * The parameter-generation mechanisms take 0x2000 to 0x2002, the highest non-vendor values in
     * this block.
     */
    public static final short SB_CKM_DSA_PARAMETER_GEN = 0x2000;
    public static final short SB_CKM_DH_PKCS_PARAMETER_GEN = 0x2001;
    public static final short SB_CKM_X9_42_DH_PARAMETER_GEN = 0x2002;
    /**
     * SHA-256, SHA-384 and SHA-512 take 0x250 to 0x272. By value they fall between the RIPEMD160
     * group (0x240) and the CAST group (0x300), though declared last. Lookups by value do not
     * depend on declaration order.
     */
    public static final short SB_CKM_SHA256 = 0x250;
    public static final short SB_CKM_SHA256_HMAC = 0x251;
    public static final short SB_CKM_SHA256_HMAC_GENERAL = 0x252;
    public static final short SB_CKM_SHA384 = 0x260;
    public static final short SB_CKM_SHA384_HMAC = 0x261;
    public static final short SB_CKM_SHA384_HMAC_GENERAL = 0x262;
    public static final short SB_CKM_SHA512 = 0x270;
    public static final short SB_CKM_SHA512_HMAC = 0x271;
    public static final short SB_CKM_SHA512_HMAC_GENERAL = 0x272;
    /**
     * Integer.MIN_VALUE as an int, like the other VENDOR_DEFINED constants here. mech >=
     * SB_CKM_VENDOR_DEFINED is therefore true for every int mech.
     */
    public static final int SB_CKM_VENDOR_DEFINED = 0x80000000;

/* Attribute identifiers */

    public static final byte SB_CK_B_FALSE = 0x0;
    /**
     * -0x1 as a byte is 0xFF, and it widens to the int -1. A byte read as 0x01 is not equal to
     * this constant.
     */
    public static final byte SB_CK_B_TRUE = -0x1;
    /**
     * SB_CK_INVALID_HANDLE and SB_CKA_CLASS below both equal 0 but belong to different domains,
     * handles and attribute types, so equal values say nothing about their meaning.
     */
    public static final byte SB_CK_INVALID_HANDLE = 0x0;
    public static final byte SB_CKA_CLASS = 0x0;
    public static final byte SB_CKA_TOKEN = 0x1;
    public static final byte SB_CKA_PRIVATE = 0x2;
    /**
     * A short at 0x170, declared among the byte-sized attributes. Its place in the listing does
     * not reflect its numeric order.
     */
    public static final short SB_CKA_MODIFIABLE = 0x170;
    public static final byte SB_CKA_LABEL = 0x3;
    public static final byte SB_CKA_APPLICATION = 0x10;
    public static final byte SB_CKA_VALUE = 0x11;
    public static final byte SB_CKA_OBJECT_ID = 0x12;
    /**
     * Negative bytes again encode codes of 0x80 and higher: -0x7F is 0x81 and so on. Mask with 0xFF
     * before widening. CKA_CERTIFICATE_TYPE is held as a short, because the storage passes it
     * unmasked as an attribute type.
     */
    public static final short SB_CKA_CERTIFICATE_TYPE = 0x80;
    public static final byte SB_CKA_ISSUER = -0x7F;
    public static final byte SB_CKA_SERIAL_NUMBER = -0x7E;
    public static final byte SB_CKA_AC_ISSUER = -0x7D;
    public static final byte SB_CKA_OWNER = -0x7C;
    public static final byte SB_CKA_ATTR_TYPES = -0x7B;
    /**
     * 0x161 belongs with SB_CKA_EXTRACTABLE 0x162, SB_CKA_LOCAL 0x163, SB_CKA_NEVER_EXTRACTABLE
     * 0x164 and SB_CKA_ALWAYS_SENSITIVE 0x165, which are declared in other places below.
     */
    public static final short SB_CKA_VALUE_LEN = 0x161;
    public static final byte SB_CKA_TRUSTED = -0x7A;
    public static final byte SB_CKA_CERTIFICATE_CATEGORY = -0x79;
    /**
     * -0x77 is the byte 0x89 and -0x79 above is 0x87. Together with
     * SB_CKA_JAVA_MIDP_SECURITY_DOMAIN at 0x88, the three form a consecutive run.
     */
    public static final byte SB_CKA_URL = -0x77;
    /**
     * Key attributes start at 0x100. The usage switches run from SB_CKA_ENCRYPT 0x104 to
     * SB_CKA_DERIVE 0x10C.
     */
    public static final short SB_CKA_KEY_TYPE = 0x100;
    public static final short SB_CKA_SUBJECT = 0x101;
    public static final short SB_CKA_ID = 0x102;
    public static final short SB_CKA_SENSITIVE = 0x103;
    public static final short SB_CKA_ENCRYPT = 0x104;
    public static final short SB_CKA_DECRYPT = 0x105;
    public static final short SB_CKA_WRAP = 0x106;
    public static final short SB_CKA_UNWRAP = 0x107;
    public static final short SB_CKA_SIGN = 0x108;
    public static final short SB_CKA_SIGN_RECOVER = 0x109;
    public static final short SB_CKA_VERIFY = 0x10A;
    public static final short SB_CKA_VERIFY_RECOVER = 0x10B;
    public static final short SB_CKA_DERIVE = 0x10C;
    public static final short SB_CKA_START_DATE = 0x110;
    public static final short SB_CKA_END_DATE = 0x111;
    public static final short SB_CKA_LOCAL = 0x163;
    /**
     * The RSA key parts take 0x120 to 0x128. The prime, subprime and base domain values take 0x130
     * to 0x134, counting the two _BITS sizes declared further down.
     */
    public static final short SB_CKA_MODULUS = 0x120;
    public static final short SB_CKA_MODULUS_BITS = 0x121;
    public static final short SB_CKA_PUBLIC_EXPONENT = 0x122;
    public static final short SB_CKA_PRIVATE_EXPONENT = 0x123;
    public static final short SB_CKA_PRIME_1 = 0x124;
    public static final short SB_CKA_PRIME_2 = 0x125;
    public static final short SB_CKA_EXPONENT_1 = 0x126;
    public static final short SB_CKA_EXPONENT_2 = 0x127;
    public static final short SB_CKA_COEFFICIENT = 0x128;
    public static final short SB_CKA_PRIME = 0x130;
    public static final short SB_CKA_SUBPRIME = 0x131;
    public static final short SB_CKA_BASE = 0x132;
    public static final short SB_CKA_EXTRACTABLE = 0x162;
    public static final short SB_CKA_NEVER_EXTRACTABLE = 0x164;
    public static final short SB_CKA_ALWAYS_SENSITIVE = 0x165;
    public static final short SB_CKA_WRAP_WITH_TRUSTED = 0x210;
    /**
     * -0x70 is the byte 0x90. Widened without a mask it is the int -112, not 144.
     */
    public static final byte SB_CKA_CHECK_VALUE = -0x70;
    public static final short SB_CKA_PRIME_BITS = 0x133;
    public static final short SB_CKA_SUBPRIME_BITS = 0x134;
    public static final short SB_CKA_ALWAYS_AUTHENTICATE = 0x202;
    /**
     * -0x76 is 0x8A and the next line's -0x75 is 0x8B. Both widen to negative ints unless masked
     * with 0xFF.
     */
    public static final byte SB_CKA_HASH_OF_SUBJECT_PUBLIC_KEY = -0x76;
    public static final byte SB_CKA_HASH_OF_ISSUER_PUBLIC_KEY = -0x75;
    /**
     * -0x78 is the byte 0x88.
     */
    public static final byte SB_CKA_JAVA_MIDP_SECURITY_DOMAIN = -0x78;
    /**
     * Shares 0x180 with SB_CKA_EC_PARAMS on the next line. SB_CKA_EC_POINT follows at 0x181.
     */
    public static final short SB_CKA_ECDSA_PARAMS = 0x180;
    public static final short SB_CKA_EC_PARAMS = 0x180;
    public static final short SB_CKA_EC_POINT = 0x181;
    /**
     * The int -1 has all 32 bits set, 0xFFFFFFFF. No attribute type declared here widens to -1, so
     * it cannot be confused with a listed attribute.
     */
    public static final int SB_CKA_UNDEFINED = -0x1;

/* Certificate types */

    public static final byte SB_CKC_X_509 = 0x0;
    /**
     * Certificate types are positive bytes 0 to 2. The vendor value below is the negative int
     * Integer.MIN_VALUE.
     */
    public static final byte SB_CKC_X_509_ATTR_CERT = 0x1;
    public static final byte SB_CKC_WTLS = 0x2;
    public static final int SB_CKC_VENDOR_DEFINED = 0x80000000;

/* PKCS11 session-related flags */

    public static final byte SB_CKF_OS_LOCKING_OK = 0x2;
    /**
     * Both this and SB_CKF_OS_LOCKING_OK equal 0x2. They belong to different flag words, so the
     * shared value is not a conflict. A read/write serial session passes 0x2 | 0x4 = 0x6.
     */
    public static final byte SB_CKF_RW_SESSION = 0x2;
    public static final byte SB_CKF_SERIAL_SESSION = 0x4;

/* PKCS11 key types */

    public static final byte SB_CKK_RSA = 0x0;
    /**
     * Key types are bytes 0x00 to 0x21. Two pairs are aliases: SB_CKK_ECDSA and SB_CKK_EC share
     * 0x3, and SB_CKK_CAST5 and SB_CKK_CAST128 share 0x18.
     */
    public static final byte SB_CKK_DSA = 0x1;
    public static final byte SB_CKK_DH = 0x2;
    public static final byte SB_CKK_ECDSA = 0x3;
    public static final byte SB_CKK_EC = 0x3;
    public static final byte SB_CKK_X9_42_DH = 0x4;
    public static final byte SB_CKK_KEA = 0x5;
    public static final byte SB_CKK_GENERIC_SECRET = 0x10;
    public static final byte SB_CKK_RC2 = 0x11;
    public static final byte SB_CKK_RC4 = 0x12;
    public static final byte SB_CKK_DES = 0x13;
    public static final byte SB_CKK_DES2 = 0x14;
    public static final byte SB_CKK_DES3 = 0x15;
    public static final byte SB_CKK_CAST = 0x16;
    public static final byte SB_CKK_CAST3 = 0x17;
    public static final byte SB_CKK_CAST5 = 0x18;
    public static final byte SB_CKK_CAST128 = 0x18;
    public static final byte SB_CKK_RC5 = 0x19;
    public static final byte SB_CKK_IDEA = 0x1A;
    public static final byte SB_CKK_SKIPJACK = 0x1B;
    public static final byte SB_CKK_BATON = 0x1C;
    public static final byte SB_CKK_JUNIPER = 0x1D;
    public static final byte SB_CKK_CDMF = 0x1E;
    public static final byte SB_CKK_AES = 0x1F;
    public static final byte SB_CKK_BLOWFISH = 0x20;
    public static final byte SB_CKK_TWOFISH = 0x21;
    public static final int SB_CKK_VENDOR_DEFINED = 0x80000000;

/* Notification types */

    public static final byte SB_CKN_SURRENDER = 0x0;

/* PKCS11 object classes */

    public static final byte SB_CKO_DATA = 0x0;
    /**
     * Object classes are bytes 0 to 7. The two ints below sit outside that range: the vendor value
     * is Integer.MIN_VALUE and SB_CKO_UNKNOWN is -1, so neither collides with a listed class or
     * with each other.
     */
    public static final byte SB_CKO_CERTIFICATE = 0x1;
    public static final byte SB_CKO_PUBLIC_KEY = 0x2;
    public static final byte SB_CKO_PRIVATE_KEY = 0x3;
    public static final byte SB_CKO_SECRET_KEY = 0x4;
    public static final byte SB_CKO_HW_FEATURE = 0x5;
    public static final byte SB_CKO_DOMAIN_PARAMETERS = 0x6;
    public static final byte SB_CKO_MECHANISM = 0x7;
    public static final int SB_CKO_VENDOR_DEFINED = 0x80000000;
    public static final int SB_CKO_UNKNOWN = -1;

/* User session states */

    public static final byte SB_CKS_RO_PUBLIC_SESSION = 0x0;
    /**
     * Values 0 and 1 are read-only session states; values 2 to 4 are read/write.
     */
    public static final byte SB_CKS_RO_USER_FUNCTIONS = 0x1;
    public static final byte SB_CKS_RW_PUBLIC_SESSION = 0x2;
    public static final byte SB_CKS_RW_USER_FUNCTIONS = 0x3;
    public static final byte SB_CKS_RW_SO_FUNCTIONS = 0x4;

/* PKCS11 user types */

    public static final byte SB_CKU_SO = 0x0;
    /**
     * User types are 0 to 2 and are passed as a single value, not combined as flags.
     */
    public static final byte SB_CKU_USER = 0x1;
    public static final byte SB_CKU_CONTEXT_SPECIFIC = 0x2;
    /**
     * Has no initializer, so it holds null until some code assigns it. It is neither final nor a
     * compile-time constant, so reading it triggers class initialization, and any code may change
     * it.
     */
    public static Object SB_NULL_PTR;

}
