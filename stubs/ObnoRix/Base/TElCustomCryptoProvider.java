/* Stand-in for the base library's crypto provider (ObnoRix.Base, absent here): the operations a
   provider offers (keys, objects, the Init/Update/Final steps of encryption, signing and hashing)
   and the one-call forms built on those steps. A provider that lacks an operation says so; the
   software provider that the default manager hands out does the work with the JDK and
   BouncyCastle (JCACryptoProvider). Output buffers follow the Pascal size query: with too small a
   Size, Size gets the length needed and nothing is written. */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElCustomCryptoProvider extends TSBBaseObject {
    protected TElCustomCryptoProviderOptions FOptions;
    protected TElCustomCryptoProviderManager FCryptoProviderManager;

    public TElCustomCryptoProvider() {
        this(null);
    }

    public TElCustomCryptoProvider(TElCustomCryptoProviderOptions Options) {
        FOptions = createOptions();
        if (Options != null) {
            FOptions.assign(Options);
        }
        init();
    }

    protected TElCustomCryptoProviderOptions createOptions() {
        return new TElCustomCryptoProviderOptions();
    }

    public void init() {
    }

    public void deinit() {
    }

    @Override
    public void Destroy() {
        deinit();
        super.Destroy();
    }

    public TElCustomCryptoProviderOptions getOptions() {
        return FOptions;
    }

    static EElCryptoProviderError unsupported() {
        return new EElCryptoProviderError(88067, "Unsupported operation");
    }

    /** Makes a new instance of class C the default manager's default provider. */
    public static void setAsDefault(Class C) {
        try {
            C.getMethod("setAsDefault__fpcvirtualclassmethod__", Class.class).invoke(null, C);
        } catch (ReflectiveOperationException e) {
            throw new EElCryptoProviderError("Cannot set the default provider", e);
        }
    }

    public static void setAsDefault__fpcvirtualclassmethod__(Class C) {
        doSetAsDefault(C, C);
    }

    public static void doSetAsDefault(Class C, Class ProviderClass) {
        try {
            SBCryptoProvManager.defaultCryptoProviderManager().FDefaultProvider =
                    (TElCustomCryptoProvider) C.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new EElCryptoProviderError("Cannot create " + ProviderClass.getName(), e);
        }
    }

    public TElCustomCryptoProvider clone_2() {
        throw unsupported();
    }

    public boolean ownsObject(Object Obj) {
        if (Obj instanceof TElCustomCryptoKey) {
            return ((TElCustomCryptoKey) Obj).getCryptoProvider() == this;
        }
        if (Obj instanceof TElCustomCryptoObject) {
            return ((TElCustomCryptoObject) Obj).getCryptoProvider() == this;
        }
        if (Obj instanceof TElCustomCryptoContext) {
            return ((TElCustomCryptoContext) Obj).getCryptoProvider() == this;
        }
        if (Obj instanceof TElCustomCryptoKeyContainer) {
            return ((TElCustomCryptoKeyContainer) Obj).FCryptoProvider == this;
        }
        return false;
    }

    public boolean isAlgorithmSupported(int Algorithm, int Mode) {
        return false;
    }

    public boolean isOperationSupported(int Operation, int Algorithm, int Mode, TElCustomCryptoKey Key, TElCPParameters Params) {
        return false;
    }

    public int getAlgorithmClass(int Algorithm) {
        return 0;
    }

    public byte[] getAlgorithmProperty(int Algorithm, int Mode, byte[] PropID) {
        return new byte[0];
    }

    public void setProviderProp(byte[] PropID, byte[] Value) {
        throw unsupported();
    }

    public TElCustomCryptoKey createKey(int Algorithm, int Mode, TElCPParameters Params) {
        throw unsupported();
    }

    public TElCustomCryptoKey createKey(byte[] AlgOID, byte[] AlgParams, TElCPParameters Params) {
        return createKey(SBConstants.getAlgorithmByOID(AlgOID, true), 0, Params);
    }

    public void releaseKey(TElCustomCryptoKey[] Key) {
        SBUtils.freeAndNil(Key);
    }

    public void deleteKey(TElCustomCryptoKey[] Key) {
        releaseKey(Key);
    }

    public TElCustomCryptoObject createObject(TElCPParameters Params) {
        throw unsupported();
    }

    public void releaseObject(TElCustomCryptoObject[] Obj) {
        SBUtils.freeAndNil(Obj);
    }

    public void deleteObject(TElCustomCryptoObject[] Obj) {
        releaseObject(Obj);
    }

    public TElCustomCryptoContext decryptInit(int Algorithm, int Mode, TElCustomCryptoKey Key, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        throw unsupported();
    }

    public TElCustomCryptoContext decryptInit(byte[] AlgOID, byte[] AlgParams, int Mode, TElCustomCryptoKey Key, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        return decryptInit(SBConstants.getAlgorithmByOID(AlgOID, true), Mode, Key, Params, func, ProgressData);
    }

    public void decryptUpdate(TElCustomCryptoContext Context, byte[] InBuffer, int InStartIndex, int InSize, byte[][] OutBuffer, int OutStartIndex, int[] OutSize,
            TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        throw unsupported();
    }

    public void decryptFinal(TElCustomCryptoContext Context, byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        throw unsupported();
    }

    public TElCustomCryptoContext signInit(int Algorithm, TElCustomCryptoKey Key, boolean Detached, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        throw unsupported();
    }

    public void signUpdate(TElCustomCryptoContext Context, byte[] InBuffer, int InStartIndex, int InSize, byte[][] OutBuffer, int OutStartIndex, int[] OutSize,
            TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        throw unsupported();
    }

    public void signFinal(TElCustomCryptoContext Context, byte[][] Buffer, int StartIndex, int[] Size, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        throw unsupported();
    }

    public TElCustomCryptoContext hashInit(int Algorithm, TElCustomCryptoKey Key, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        throw unsupported();
    }

    public void hashUpdate(TElCustomCryptoContext Context, byte[] Buffer, int StartIndex, int Size, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        throw unsupported();
    }

    public byte[] hashFinal(TElCustomCryptoContext Context, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        throw unsupported();
    }

    public void releaseCryptoContext(TElCustomCryptoContext[] Context) {
        SBUtils.freeAndNil(Context);
    }

    /** One-call decryption: Init, one Update, Final. */
    public void decrypt(int Algorithm, int Mode, TElCustomCryptoKey Key, byte[] InBuffer, int InStartIndex, int InSize, byte[][] OutBuffer, int OutStartIndex,
            int[] OutSize, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        TElCustomCryptoContext[] ctx = {decryptInit(Algorithm, Mode, Key, Params, func, ProgressData)};
        try {
            finish(ctx[0], InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, Params, false);
        } finally {
            releaseCryptoContext(ctx);
        }
    }

    public void decrypt(byte[] AlgOID, byte[] AlgParams, int Mode, TElCustomCryptoKey Key, byte[] InBuffer, int InStartIndex, int InSize, byte[][] OutBuffer,
            int OutStartIndex, int[] OutSize, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        TElCustomCryptoContext[] ctx = {decryptInit(AlgOID, AlgParams, Mode, Key, Params, func, ProgressData)};
        try {
            finish(ctx[0], InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, Params, false);
        } finally {
            releaseCryptoContext(ctx);
        }
    }

    /** One-call detached signing: Init, one Update, Final. */
    public void sign(int Algorithm, TElCustomCryptoKey Key, boolean Detached, byte[] InBuffer, int InStartIndex, int InSize, byte[][] OutBuffer, int OutStartIndex,
            int[] OutSize, TElCPParameters Params, TSBProgressFunc func, TObject ProgressData) {
        TElCustomCryptoContext[] ctx = {signInit(Algorithm, Key, Detached, Params, func, ProgressData)};
        try {
            finish(ctx[0], InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, Params, true);
        } finally {
            releaseCryptoContext(ctx);
        }
    }

    /** Feeds the input (Update), asks Final for the length it needs, and lets Final write when the
        caller's buffer has room; OutSize gets the length. */
    private void finish(TElCustomCryptoContext Ctx, byte[] In, int InStart, int InSize, byte[][] Out, int OutStart, int[] OutSize, TElCPParameters Params,
            boolean Sign) {
        TSBProgressFunc none = new TSBProgressFunc();
        byte[][] upd = {new byte[InSize + 64]};
        int[] updSize = {upd[0].length};
        if (Sign) {
            signUpdate(Ctx, In, InStart, InSize, upd, 0, updSize, Params, none, null);
        } else {
            decryptUpdate(Ctx, In, InStart, InSize, upd, 0, updSize, Params, none, null);
        }
        byte[][] fin = {new byte[0]};
        int[] finSize = {0};
        if (Sign) {
            signFinal(Ctx, fin, 0, finSize, Params, none, null);
        } else {
            decryptFinal(Ctx, fin, 0, finSize, Params, none, null);
        }
        fin[0] = new byte[finSize[0]];
        if (Sign) {
            signFinal(Ctx, fin, 0, finSize, Params, none, null);
        } else {
            decryptFinal(Ctx, fin, 0, finSize, Params, none, null);
        }
        byte[] all = SBUtils.sbConcatArrays(java.util.Arrays.copyOf(upd[0], updSize[0]), java.util.Arrays.copyOf(fin[0], finSize[0]));
        TElCustomCryptoKey.output(all, Out, OutStart, OutSize);
    }
}
