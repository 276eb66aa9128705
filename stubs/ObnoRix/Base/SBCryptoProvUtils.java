/* Stand-in for ObnoRix.Base.SBCryptoProvUtils (absent here): how crypto-provider property values
   are held as bytes (a boolean as one byte, integers big-endian) and looked up in a parameter
   list. */
package ObnoRix.Base;

import java.math.BigInteger;

public final class SBCryptoProvUtils {
    private SBCryptoProvUtils() {
    }

    public static byte[] getBufferFromBool(boolean Value) {
        return new byte[]{(byte) (Value ? 1 : 0)};
    }

    public static boolean getBoolFromBuffer(byte[] Value, boolean Default) {
        return Value == null || Value.length == 0 ? Default : Value[0] != 0;
    }

    public static byte[] getBufferFromInt64(long Value) {
        return java.nio.ByteBuffer.allocate(8).putLong(Value).array();
    }

    public static byte[] getBufferFromInteger(int Value) {
        return java.nio.ByteBuffer.allocate(4).putInt(Value).array();
    }

    public static long getInt64PropFromBuffer(byte[] Value, long Default) {
        return Value == null || Value.length == 0 ? Default : new BigInteger(1, Value).longValue();
    }

    public static String getStringFromInt64(long Value) {
        return Long.toString(Value);
    }

    public static long getInt64PropFromString(String Value, long Default) {
        try {
            return Long.parseLong(Value.trim());
        } catch (RuntimeException e) {
            return Default;
        }
    }

    /** The value of the first parameter with this id, or Default. */
    public static byte[] getBufferTypeParameter(TElCPParameters Params, byte[] PropID, byte[] Default) {
        if (Params != null) {
            for (int i = 0; i < Params.getCount(); i++) {
                if (java.util.Arrays.equals(Params.getOID(i), PropID)) {
                    return Params.getValue(i);
                }
            }
        }
        return Default;
    }
}
