/*
 * Holds one user's name, password, challenge and list of registered keys, and turns them into a
 * flat byte buffer and back. getData measures the fields and writes them in a fixed order, and
 * setData reads them back in that same order, so the two must change together. When the user
 * belongs to a TElU2FUsers collection, both calls bracket their work with that collection's
 * FAccess object, calling done in a finally block so it runs even if a read or write throws. Users
 * are built directly, through addUser, or through a create helper that calls a method looked up by
 * name.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomUser;
import ObnoRix.Base.TElUsers;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 Represents a U2F-protected user. 
 */
public class TElU2FUser extends TElCustomUser 
{
    /**
     * Wraps a method looked up by name so create can call it reflectively; invoke passes the user
     * name and casts whatever comes back to TElU2FUser.
     */
    private final static class VirtualClassMethodProcVar extends FpcBaseProcVarType {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class<?>[] argTypes) { super(inst, methodName, argTypes); }
	public VirtualClassMethodProcVar(TMethod meth) { super(meth); }
	public VirtualClassMethodProcVar() { super(); }
      
	public final TElU2FUser invoke(String UserName) {
            TElU2FUser result = null;
            result = (TElU2FUser)invokeObjectFunc(new Object[]{ UserName });
            return result;
        }
    }
	
    /**
     * Collection this user was added to; null for a user built on its own, in which case getData
     * and setData skip FAccess entirely.
     */
    protected TElU2FUsers FOwner;

    protected TElU2FUserKeys FUserKeys;
    protected String FChallenge;

    static {
        fpc_init_typed_consts_helper();
    }

    public TElU2FUser(String UserName) 
    {
        super(UserName);
        FChallenge = "";
        // The key list gets no owner, so its own methods never touch FAccess; guarding key reads
        // and writes here is left to getData and setData through FOwner.
        FUserKeys = new TElU2FUserKeys((TElU2FUsers)null);
    }

    public void Destroy() 
    {
        // Each one-element array lets the helper replace the reference it is given; the field is
        // then read back from the array.
        Object[] keysRef = new Object[]{ FUserKeys };
        SBUtils.freeAndNil(keysRef);
        FUserKeys = (TElU2FUserKeys)keysRef[0];
        String[] challengeRef = new String[]{ FChallenge };
        SBUtils.releaseString(challengeRef);
        FChallenge = challengeRef[0];
        FOwner = null;
        super.Destroy();
    }

    /**
     * Size[0] always receives the required byte count. The buffer is written only when its length
     * is at least that count, so callers can pass null first to learn the size, then call again
     * with a buffer of that size.
     */
    public void getData(byte[][] Buffer, int[] Size) 
    {
        TElU2FUserKey UserKey = null;
        String Version;
        int[] Offset = new int[1];
        int KeysSize;
        int i;
        int iOutBound;
        if (null != FOwner)
                FOwner.FAccess.waitToRead();
        try
        {
                KeysSize = 0;
                iOutBound = FUserKeys.getCount() - 1;
                for (i = 0; i <= iOutBound; i++) {
                        UserKey = FUserKeys.getKeyItem(i);
                        Version = UserKey.getVersion();
                        // Every key adds its version, public key and handle sizes plus 8, which
                        // pairs with the two integers written per key (counter and transports).
                        KeysSize += estimateStringSize(Version) + estimateBufferSize(UserKey.getPublicKey()) + estimateBufferSize(UserKey.getKeyHandle()) + 8;
                }
                // The 4 pairs with the key count written after the three strings. Example: with
                // two keys, Size is both keys' KeysSize share plus the name, password and
                // challenge sizes plus 4.
                Size[0] = KeysSize + estimateStringSize(FName) + estimateStringSize(FPassword) + 4 + estimateStringSize(FChallenge);
                // A null buffer counts as length 0, so the caller gets only the size and nothing
                // is written.
                if (((Buffer[0] == null) ? 0 : Buffer[0].length) >= Size[0]) {
                        Offset[0] = 0;
                        writeStr(Buffer, Offset, FName);
                        writeStr(Buffer, Offset, FPassword);
                        writeStr(Buffer, Offset, FChallenge);
                        // The field order here is the order setData reads back: name, password,
                        // challenge, key count, then handle, public key, counter, version and
                        // transports for each key.
                        writeInt(Buffer, Offset, FUserKeys.getCount());
                        iOutBound = FUserKeys.getCount() - 1;
                        for (i = 0; i <= iOutBound; i++) {
                                UserKey = FUserKeys.getKeyItem(i);
                                writeBuf(Buffer, Offset, UserKey.getKeyHandle());
                                writeBuf(Buffer, Offset, UserKey.getPublicKey());
                                writeInt(Buffer, Offset, UserKey.getCounter());
                                writeStr(Buffer, Offset, UserKey.getVersion());
                                // Only the low byte of the transports value is written; 0x0123 is
                                // stored as 0x23.
                                writeInt(Buffer, Offset, UserKey.getTransports() & 0xFF);
                        }
                }
        }
        finally
        {
                if (null != FOwner)
                        FOwner.FAccess.done();
        }
    }

    public void setData(byte[] Value, int Size) 
    {
        TElU2FUserKey UserKey = null;
        int[] Offset = new int[1];
        int Count;
        int _tmp;
        if (null != FOwner)
                FOwner.FAccess.waitToWrite();
        try
        {
                Offset[0] = 0;
                FName = readStr(Value, Offset);
                FPassword = readStr(Value, Offset);
                FChallenge = readStr(Value, Offset);
                Count = readInt(Value, Offset);
                // Stops once Offset reaches Size or the key list holds Count entries, whichever
                // comes first, so a short buffer yields fewer keys than Count.
                while (Size > Offset[0] && FUserKeys.getCount() < Count) {
                        UserKey = FUserKeys.add();
                        UserKey.setKeyHandle(readBuf(Value, Offset));
                        UserKey.setPublicKey(readBuf(Value, Offset));
                        UserKey.setCounter(readInt(Value, Offset));
                        UserKey.setVersion(readStr(Value, Offset));
                        // Mirrors the mask in getData, keeping transports in 0..255 before the
                        // cast to short.
                        _tmp = readInt(Value, Offset) & 0xFF;
                        UserKey.setTransports((short)_tmp);
                }
        }
        finally
        {
                if (null != FOwner)
                        FOwner.FAccess.done();
        }
    }

    /**
     * The cls argument is not used; a plain TElU2FUser is always built. Users must be a
     * TElU2FUsers or the cast throws ClassCastException. The owner is set before the user is
     * added, so later getData and setData calls go through that collection's FAccess.
     */
    public static void addUser(Class<? extends TElU2FUser> cls, TElUsers Users, String UserName, String Password) 
    {
        TElU2FUser User = null;
        User = new TElU2FUser(UserName);
        User.FOwner = (TElU2FUsers)Users;
        ((TElCustomUser)User).setPassword(Password);
        Users.addUser(User);
    }

    public String getChallenge() 
    {
        String result = "";
        result = FChallenge;
        return result;
    }

    public void setChallenge(String value) 
    {
        FChallenge = value;
    }

    /**
     * Returns the live key collection, not a copy, so changes made through it show up in the
     * user's serialized data.
     */
    public TElU2FUserKeys getKeys() 
    {
        TElU2FUserKeys result = null;
        result = FUserKeys;
        return result;
    }

    public TElU2FUser() {}
    /**
     * Ignores cls and always returns a plain TElU2FUser with no owner.
     */
    public static TElU2FUser create__fpcvirtualclassmethod__(Class<? extends TElU2FUser> cls, String UserName) {
        TElU2FUser result = null;
        result = new TElU2FUser(UserName);
        return result;
    }

    /**
     * Binds create__fpcvirtualclassmethod__ on virtualClassSelf by name and calls it through the
     * wrapper with UserName.
     */
    public static TElU2FUser create(Class<? extends TElU2FUser> virtualClassSelf, String UserName) {
        return new VirtualClassMethodProcVar(virtualClassSelf, "create__fpcvirtualclassmethod__", 
          new Class<?>[]{Class.class, String.class}).invoke(UserName);
    }

    public static void fpc_init_typed_consts_helper() {}
}
