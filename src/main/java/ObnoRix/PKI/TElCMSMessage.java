/*
 * Ties a parsed PKCS#7 message to the stream it was read from and to an optional content object.
 * createNew, open and clear each start with reset, which replaces the message with a fresh one,
 * releases the content and forgets the source stream. open loads from a stream and then calls
 * afterLoad; save calls beforeSave and writes to a different stream. Both hooks are empty here and
 * protected, so subclasses can override them.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

public class TElCMSMessage extends TSBBaseObject
{
    static
    {
        fpc_init_typed_consts_helper();
    }
    protected void afterLoad()
    {
    }
    
    protected void beforeSave()
    {
    }
    
    protected void reset()
    {
        // FNew stays true until open loads a message successfully.
        FNew = true;
        if (FMessage != null)
        {
            Object[] messageBox = new Object[1];
            messageBox[0] = FMessage;
            SBUtils.freeAndNil(messageBox);
            FMessage = (TElPKCS7Message)messageBox[0];
        }
        // A fresh message is created on every reset, so FMessage is not null once reset returns.
        FMessage = new TElPKCS7Message();
        if (FContent != null)
        {
            Object[] contentBox = new Object[1];
            contentBox[0] = FContent;
            SBUtils.freeAndNil(contentBox);
            FContent = (TElCMSContent)contentBox[0];
        }
        FStream = null;
    }
    
    public TElCMSMessage()
    {
        super();
        reset();
    }
    
    public void Destroy()
    {
        // reset releases the content and leaves a new empty message, which is then freed as well.
        reset();
        Object[] messageBox = new Object[1];
        messageBox[0] = FMessage;
        SBUtils.freeAndNil(messageBox);
        FMessage = (TElPKCS7Message)messageBox[0];
        super.Destroy();
    }
    
    public final void clear()
    {
        reset();
    }
    
    public final void createNew(TElStream DataStream, long Offset, long Size)
    {
        reset();
        FContent = new TElCMSContent();
        FContent.init(DataStream, Offset, Size);
    }
    
    public final void createNew(byte[] Buffer, int StartIndex, int Size)
    {
        reset();
        FContent = new TElCMSContent();
        FContent.init(Buffer, StartIndex, Size);
    }
    
    public final void open(TElStream CMSStream, TElStream DataStream, long CMSCount, long DataCount)
    {
        int R;
        R = 0;
        reset();
        // Reads up to CMSCount bytes. A result of 0 means success; any other value is carried in
        // the thrown error.
        R = FMessage.loadFromStream(CMSStream, (int)CMSCount);
        if (R == 0)
        {
            FNew = false;
            // The source stream is remembered so that save can refuse to write back into it.
            FStream = CMSStream;
            if (DataStream == null)
                FContent = null;
            else
            {
                FContent = new TElCMSContent();
                // Content is read from offset 0 for DataCount bytes; without a data stream the
                // content stays null.
                FContent.init(DataStream, 0L, DataCount);
            };
            // Copies the loaded message's setting, so a later save keeps the same UseUndefSize
            // unless it is changed first.
            FUseUndefSize = FMessage.getUseUndefSize();
            afterLoad();
        }
        else
            throw new EElCMSError((int)9232,R,"Failed to load CMS message, error %d",R);
    }
    
    public final void save(TElStream DestStream)
    {
        // A null destination does nothing and raises no error.
        if (DestStream != null)
        {
            if (FStream == DestStream)
                throw new EElCMSError((int)9287,"Cannot save message to source stream");
            FMessage.setUseUndefSize(FUseUndefSize);
            beforeSave();
            FMessage.saveToStream(DestStream);
        };
    }
    
    public final void close()
    {
        // Only the message is reset; the content, the source stream and FNew are kept.
        FMessage.reset();
    }
    protected TElCMSContent FContent = null;
    public TElCMSContent getContent()
    {
        TElCMSContent result = null;
        result = FContent;
        return result;
    }
    protected TElPKCS7Message FMessage;
    protected TElStream FStream;
    protected boolean FDetached;
    public boolean getDetached()
    {
        boolean result = false;
        result = FDetached;
        return result;
    }
    
    public void setDetached(boolean __fpc_newval__)
    {
        FDetached = __fpc_newval__;
    }
    protected boolean FUseUndefSize = true;
    public boolean getUseUndefSize()
    {
        boolean result = false;
        result = FUseUndefSize;
        return result;
    }
    
    public void setUseUndefSize(boolean __fpc_newval__)
    {
        FUseUndefSize = __fpc_newval__;
    }
    protected boolean FNew;
    public static void fpc_init_typed_consts_helper()
    {
    }
}
