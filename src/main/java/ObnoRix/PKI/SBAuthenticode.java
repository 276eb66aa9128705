/*
 * Provides shared helpers for Authenticode handling: mapping between
 * TSBAuthenticodeDigestAlgorithm values, integer algorithm identifiers and digest OIDs;
 * little-endian 32-bit conversion; one-shot hashing of a byte array; statement-type OIDs; and
 * copying certificates between storages. Going from enum to integer reads the digestAlgorithms
 * table by enum ordinal, while going from integer to enum is a fixed switch, so a round trip only
 * holds where the table's entries match the switch's cases. The static initializer fills that
 * table and the byte-array constants when the class loads, before any method here can run. The
 * class also declares error codes and message texts for Authenticode failures.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Every member is static and the class is final, so it acts only as a namespace for constants and
 * helpers.
 */
public final class SBAuthenticode {
    public static final TSBAuthenticodeDigestAlgorithm acMD5 = TSBAuthenticodeDigestAlgorithm.acdMD5;
    public static final TSBAuthenticodeDigestAlgorithm acSHA1 = TSBAuthenticodeDigestAlgorithm.acdSHA1;
    public static final TSBAuthenticodeDigestAlgorithm acSHA224 = TSBAuthenticodeDigestAlgorithm.acdSHA224;
    public static final TSBAuthenticodeDigestAlgorithm acSHA256 = TSBAuthenticodeDigestAlgorithm.acdSHA256;
    public static final TSBAuthenticodeDigestAlgorithm acSHA384 = TSBAuthenticodeDigestAlgorithm.acdSHA384;
    public static final TSBAuthenticodeDigestAlgorithm acSHA512 = TSBAuthenticodeDigestAlgorithm.acdSHA512;
    public static final TSBAuthenticodeDigestAlgorithm acSHA3_224 = TSBAuthenticodeDigestAlgorithm.acdSHA3_224;
    public static final TSBAuthenticodeDigestAlgorithm acSHA3_256 = TSBAuthenticodeDigestAlgorithm.acdSHA3_256;
    public static final TSBAuthenticodeDigestAlgorithm acSHA3_384 = TSBAuthenticodeDigestAlgorithm.acdSHA3_384;
    public static final TSBAuthenticodeDigestAlgorithm acSHA3_512 = TSBAuthenticodeDigestAlgorithm.acdSHA3_512;
    /**
     * The individual statement type is exposed under the name acPrivate; getStatementTypeOID maps
     * it to the individual key-purpose OID.
     */
    public static final TSBAuthenticodeStatementType acPrivate = TSBAuthenticodeStatementType.acsIndividual;
    public static final TSBAuthenticodeStatementType acCommercial = TSBAuthenticodeStatementType.acsCommercial;
    /**
     * Each specific error code is this base plus a small offset, from base + 1 (invalid argument)
     * up to base + 14 (signature not supported).
     */
    public static final int SB_AUTHENTICODE_ERROR_BASE = 9216;
    public static final int SB_AUTHENTICODE_ERROR_INVALID_ARGUMENT = 9217;
    public static final int SB_AUTHENTICODE_ERROR_CANCELLED = 9218;
    public static final int SB_AUTHENTICODE_ERROR_FILE_TOO_SMALL = 9219;
    public static final int SB_AUTHENTICODE_ERROR_INVALID_EXECUTABLE = 9220;
    public static final int SB_AUTHENTICODE_ERROR_INVALID_PE_FORMAT = 9221;
    public static final int SB_AUTHENTICODE_ERROR_NO_SIGNATURES = 9222;
    public static final int SB_AUTHENTICODE_ERROR_SIGNATURE_CORRUPTED = 9223;
    public static final int SB_AUTHENTICODE_ERROR_FILE_NOT_OPEN = 9224;
    public static final int SB_AUTHENTICODE_ERROR_SIGNATURE_NOT_LAST = 9225;
    public static final int SB_AUTHENTICODE_ERROR_SIGNATURE_TIMESTAMPED = 9226;
    public static final int SB_AUTHENTICODE_ERROR_CANNOT_TIMESTAMP = 9227;
    public static final int SB_AUTHENTICODE_ERROR_INVALID_TIMESTAMP = 9228;
    public static final int SB_AUTHENTICODE_ERROR_NO_PENDING_TIMESTAMP = 9229;
    public static final int SB_AUTHENTICODE_ERROR_SIGNATURE_NOT_SUPPORTED = 9230;
    /**
     * Has 11 slots, indexed by the ordinals 0 through 10 that getDigestAlgorithm reads; the static
     * initializer fills them, so they stay zero only until the class loads.
     */
    static int [] digestAlgorithms = new int[11];

    static final String SAuthenticodeStreamTooSmall = "File size is too small, so it is not a correct EXE-file";
    static final String SAuthenticodeInvalidEXE = "The file seems not to be a valid EXE-file as it doesn't contain a correct MZ stamp";
    static final String SAuthenticodeInvalidPE = "The file seems not to be a valid PE-file as it doesn't contain a correct PE stamp";
    static final String SAuthenticodeInvalidSignatureParameters = "Signature parameters are invalid";
    static final String SAuthenticodeSignatureTooSmall = "Signature section is too small, so it must be corrupted";
    static final String SAuthenticodeInvalidSignatureSize = "Actual signature size differs from the size stored in the signature";
    static final String SAuthenticodeMagicNumberNotFound = "There is no \"magic\" number, the signature must be corrupted";
    static final String SAuthenticodeInvalidContentType = "Invalid authenticode content type";
    static final String SAuthenticodeInvalidSignedData = "Invalid authenticode signed data";
    static final String SAuthenticodeInvalidStructure = "Invalid authenticode signed data structure";
    static final String SAuthenticodeInvalidPEImageDataOID = "Invalid PE image data OID";
    static final String SAuthenticodeInvalidPEImageDataStructure = "Invalid PE image data structure";
    static final String SAuthenticodeInvalidPEImageDataFlags = "PE image data flags are not supported";
    static final String SAuthenticodeInvalidPEImageDataStamp = "Invalid PE image stamp";
    static final String SAuthenticodeInvalidDigest = "Cannot get signed digest";
    static final String SAuthenticodeNoSignatures = "No authenticode signature";
    static final String SAuthenticodeInvalidAlgorithm = "Invalid algorithm or unsupported algorithm";
    static final String SAuthenticodeFileNotOpen = "No PE file open";
    static final String SAuthenticodeSignatureNotLast = "Authenticode block is not at the file end so, it's not safe to remove it";
    static final String SAuthenticodeSignatureTimestamped = "Cannot change a timestamped signature, remove the timestamp first";
    static final String SAuthenticodeUnknownStatement = "Statement type cannot have \"unknown\" value";
    static final String SAuthenticodeNoPrivateKey = "The signing certificate must have its private key available";
    static final String SAuthenticodeNilSigningCertificate = "Signing certificate cannot be null/nil";
    static final String SAuthenticodeCancelled = "Operation cancelled";
    static final String SAuthenticodeInvalidArgument = "Invalid argument value";
    static final String SAuthenticodeCannotTimestamp = "Failed to generate a timestamp request";
    static final String SAuthenticodeInvalidTimestampResponse = "Invalid response from timestamp server";
    static final String SAuthenticodeNoPendingTimestamp = "No pending timestamp; call StartTimestamp method first";
    /**
     * Format text expecting two integer arguments in order: the header offset first, then the file
     * size.
     */
    static final String SAuthenticodeInvalidHeaderOffset = "PE header offset %d is greater then file size %d";

    /**
     * These start empty and are filled by fpcDeepCopy in the static block; Java runs field
     * initializers in textual order, so they already exist when that block copies into them.
     */
    static TByteArrayConst SB_AUTHENTICODE_PE_IMAGE_DATA_UNICODE_STAMP = new TByteArrayConst();
    static TByteArrayConst SB_AUTHENTICODE_PE_IMAGE_DATA_ASCII_STAMP = new TByteArrayConst();
    static TByteArrayConst SB_OID_TIMESTAMP_REQUEST = new TByteArrayConst();
    
    static TObject AuthenticodeTagMark;
    /**
     * Advanced by one on each tickCounter call; a long keeps it from wrapping where an int would.
     */
    static long G_TickCounter = 0;
    static int tickCounterMax = 16;


    static final void tickCounter() {
        G_TickCounter++;
    }

    /**
     * Returns the table entry at the enum's ordinal, so its result depends on the static
     * initializer having run; no range check is done beyond Java's own array bounds.
     */
    public static final int getDigestAlgorithm(TSBAuthenticodeDigestAlgorithm Algorithm) {
        int result = 0;
        result = digestAlgorithms[Algorithm.fpcOrdinal()];
        return result;
    }

    public static final byte [] getDigestAlgorithmOID(TSBAuthenticodeDigestAlgorithm Algorithm) {
        byte [] result = new byte[0];
        int value = Algorithm.fpcOrdinal();
        // Ordinals 1 through 10 each map to one digest OID; ordinal 0, or any ordinal outside that
        // range, falls through to the empty array below.
        if (value >= 1) {
            switch (value) {
            case 1:
                result = TByteArrayConst.assign(SBConstants.SB_OID_MD5);
                return result;
            case 2:
                result = TByteArrayConst.assign(SBConstants.SB_OID_SHA1);
                return result;
            case 3:
                result = TByteArrayConst.assign(SBConstants.SB_OID_SHA224);
                return result;
            case 4:
                result = TByteArrayConst.assign(SBConstants.SB_OID_SHA256);
                return result;
            case 5:
                result = TByteArrayConst.assign(SBConstants.SB_OID_SHA384);
                return result;
            case 6:
                result = TByteArrayConst.assign(SBConstants.SB_OID_SHA512);
                return result;
            case 7:
                result = TByteArrayConst.assign(SBConstants.SB_OID_SHA3_224);
                return result;
            case 8:
                result = TByteArrayConst.assign(SBConstants.SB_OID_SHA3_256);
                return result;
            case 9:
                result = TByteArrayConst.assign(SBConstants.SB_OID_SHA3_384);
                return result;
            case 10:
                result = TByteArrayConst.assign(SBConstants.SB_OID_SHA3_512);
                return result;
            default:
                break;
            }
        }
        result = SBUtils.emptyArray();
        return result;
    }

    /**
     * The inverse of getDigestAlgorithm, written as an explicit switch instead of a table lookup.
     */
    public static final TSBAuthenticodeDigestAlgorithm getAuthenticodeDigestAlgorithm(int Algorithm) {
        TSBAuthenticodeDigestAlgorithm result = TSBAuthenticodeDigestAlgorithm.acdUnknown;
        int value = Algorithm;
        // Values below 28929, and the unlisted values inside the range (such as 28931 or 28936
        // through 28942), reach the acdUnknown result. The SHA-3 cases do not run in size order:
        // 28943 gives SHA3_224, 28944 SHA3_384, 28945 SHA3_512 and 28946 SHA3_256.
        if (value >= 28929) {
            switch (value) {
            case 28929:
                result = TSBAuthenticodeDigestAlgorithm.acdSHA1;
                return result;
            case 28930:
                result = TSBAuthenticodeDigestAlgorithm.acdMD5;
                return result;
            case 28932:
                result = TSBAuthenticodeDigestAlgorithm.acdSHA256;
                return result;
            case 28933:
                result = TSBAuthenticodeDigestAlgorithm.acdSHA384;
                return result;
            case 28934:
                result = TSBAuthenticodeDigestAlgorithm.acdSHA512;
                return result;
            case 28935:
                result = TSBAuthenticodeDigestAlgorithm.acdSHA224;
                return result;
            case 28943:
                result = TSBAuthenticodeDigestAlgorithm.acdSHA3_224;
                return result;
            case 28944:
                result = TSBAuthenticodeDigestAlgorithm.acdSHA3_384;
                return result;
            case 28945:
                result = TSBAuthenticodeDigestAlgorithm.acdSHA3_512;
                return result;
            case 28946:
                result = TSBAuthenticodeDigestAlgorithm.acdSHA3_256;
                return result;
            default:
                break;
            }
        }
        result = TSBAuthenticodeDigestAlgorithm.acdUnknown;
        return result;
    }

    /**
     * Compares the OID byte for byte against each known digest OID in turn and returns the first
     * match; any other input, including an empty array, gives acdUnknown.
     */
    public static final TSBAuthenticodeDigestAlgorithm getAuthenticodeDigestAlgorithm(byte [] OID) {
        TSBAuthenticodeDigestAlgorithm result = TSBAuthenticodeDigestAlgorithm.acdUnknown;
        if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_MD5)))
            result = TSBAuthenticodeDigestAlgorithm.acdMD5;
        else if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_SHA1)))
            result = TSBAuthenticodeDigestAlgorithm.acdSHA1;
        else if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_SHA224)))
            result = TSBAuthenticodeDigestAlgorithm.acdSHA224;
        else if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_SHA256)))
            result = TSBAuthenticodeDigestAlgorithm.acdSHA256;
        else if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_SHA384)))
            result = TSBAuthenticodeDigestAlgorithm.acdSHA384;
        else if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_SHA512)))
            result = TSBAuthenticodeDigestAlgorithm.acdSHA512;
        else if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_SHA3_224)))
            result = TSBAuthenticodeDigestAlgorithm.acdSHA3_224;
        else if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_SHA3_256)))
            result = TSBAuthenticodeDigestAlgorithm.acdSHA3_256;
        else if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_SHA3_384)))
            result = TSBAuthenticodeDigestAlgorithm.acdSHA3_384;
        else if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_SHA3_512)))
            result = TSBAuthenticodeDigestAlgorithm.acdSHA3_512;
        else
            result = TSBAuthenticodeDigestAlgorithm.acdUnknown;
        return result;
    }

    /**
     * Converts the enum to its integer identifier through the digestAlgorithms table, then asks
     * SBConstants for that identifier's name, so the name is only as right as the table entry.
     */
    public static final String getAuthenticodeDigestAlgorithmName(TSBAuthenticodeDigestAlgorithm Algorithm) {
        String result = "";
        int index = 0;
        int AlgId = 0;
        AlgId = getDigestAlgorithm(Algorithm);
        result = SBConstants.getAlgorithmNameByAlgorithm(AlgId);
        return result;
    }

    /**
     * Arr is a one-element holder that stands in for a by-reference parameter: the resized array
     * replaces Arr[0], so the caller sees the new array through the same holder.
     */
    static final void hfaSetLength(TElHashFunction[][] Arr, int aLength) {
        Arr[0] = (TElHashFunction[])system.fpc_setlength_dynarr_generic(Arr[0], new TElHashFunction[aLength], false, true);
    }


    /**
     * Reads four bytes little-endian starting at Offset, so Offset + 3 must be inside Buffer. For
     * example, bytes 01 02 03 04 give 0x04030201. A top byte of 0x80 or more yields a negative
     * int.
     */
    static final int bytesToUInt32(byte[] Buffer, int Offset) {
        int result = 0;
        byte[] bytes = Buffer;
        byte [] bytes1 = bytes;
        int index = Offset;
        // Masking each byte with 0xFF stops Java's sign extension. Without it, a byte such as 0xFF
        // would become -1 and set every high bit of the result.
        result = (((bytes1[index + 1] & 0xFF) << 8) | ((bytes[index]) & 0xFF) | ((bytes[index + 2] & 0xFF) << 16) | ((bytes[index + 3] & 0xFF) << 24));
        return result;
    }

    /**
     * Inverse of bytesToUInt32: writes the lowest byte first, so 0x04030201 becomes {01, 02, 03,
     * 04}.
     */
    static final byte [] uInt32ToBytes(int Value) {
        byte[] result = new byte[0];
        result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[4], false, true);
        result[0] = (byte)((Value) & 0xFF & 0xFF);
        result[1] = (byte)((Value >>> 8) & 0xFF & 0xFF);
        result[2] = (byte)((Value >>> 16) & 0xFF & 0xFF);
        result[3] = (byte)((Value >>> 24) & 0xFF & 0xFF);
        return result;
    }

    /**
     * Hashes the whole buffer in one pass with the given algorithm identifier and a null crypto
     * provider.
     */
    static final byte [] hashBuffer(int Algorithm, byte [] Buffer) {
        byte[] result = new byte[0];
        TElHashFunction HashFunction = null;
        int Size = 0;
        HashFunction = new TElHashFunction(Algorithm, (TElCustomCryptoProvider)null);
        try
        {
            // A null buffer is treated like an empty one: the update is skipped and finish returns
            // the digest of zero bytes.
            if (Buffer != null)
                Size = Buffer.length;
            else
                Size = 0;
            if (Size != 0)
                HashFunction.update(Buffer, 0, Size);
            result = HashFunction.finish();
        }
        finally
        {
            {
                // freeAndNil takes an object holder so that it can clear the reference; the
                // cleared value is read back so HashFunction does not keep pointing at the
                // released instance.
                Object[] os = new Object[1];
                os[0] = HashFunction;
                SBUtils.freeAndNil(os);
                HashFunction = (TElHashFunction)os[0];
            }
        } 
        return result;
    }

    /**
     * Ordinal 1 gives the individual key-purpose OID and ordinal 2 the commercial one; every other
     * ordinal returns an empty array.
     */
    static final byte [] getStatementTypeOID(TSBAuthenticodeStatementType StatementType) {
        byte[] result = new byte[0];
        int value = StatementType.fpcOrdinal();
        if (value >= 1) {
            switch (value) {
            case 1:
                result = SBUtils.cloneArray(SBConstants.SB_OID_SPC_INDIVIDUAL_SP_KEY_PURPOSE);
                return result;
            case 2:
                result = SBUtils.cloneArray(SBConstants.SB_OID_SPC_COMMERCIAL_SP_KEY_PURPOSE);
                return result;
            default:
                break;
            }
        }
        result = SBUtils.emptyArray();
        return result;
    }

    /**
     * If either storage is null, nothing is copied.
     */
    static final void copyCertificates(TElCustomCertStorage FromStorage, TElCustomCertStorage ToStorage) {
        int I = 0;
        TElX509Certificate Cert = null;
        if ((FromStorage != null) && (ToStorage != null))
        {
            {
                // With an empty source, stop is -1 and the early return skips the loop; otherwise
                // the do-while visits indices 0 through count - 1 in order.
                int stop = FromStorage.getCount() - 1;
                I = 0;
                if (I > stop)
                    return;
                do
                {
                    Cert = FromStorage.getCertificate(I);
                    // Adds each certificate with true as the second argument; the loop itself does
                    // no filtering or duplicate check.
                    ToStorage.add(Cert, true);
                    I++;
                } while (stop >= I);
            } 
        }
    }
    
    static {
    
        //initialization
        system.fpc_tcon_longint_array_from_string("", digestAlgorithms, 0, 11);
        // Each constant is built from a literal, wrapped as a TByteArrayConst, and deep-copied
        // into the field created above; this fills the field in place and keeps the field's own
        // object.
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0))).fpcDeepCopy(SB_AUTHENTICODE_PE_IMAGE_DATA_UNICODE_STAMP);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("<<<Obsolete>>>", (short) 0))).fpcDeepCopy(SB_AUTHENTICODE_PE_IMAGE_DATA_ASCII_STAMP);
        TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("", (short) 0))).fpcDeepCopy(SB_OID_TIMESTAMP_REQUEST);
        // The marker is created once, at class load, as a fresh TObject instance.
        AuthenticodeTagMark = new TObject();
    }
    /**
     * The body is empty, so nothing set up in the static initializer is released here.
     */
    private static final void sbauthenticodeFinalizeImplicit() {
    
    }

}
