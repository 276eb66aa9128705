/*
 * Stream front end for the inherited server processing. loadRequestFromStream reads the stream's
 * remaining bytes and passes them to processRequest, returning its result. saveReplyToStream asks
 * createReply for the encoded reply and writes it only on success. Both methods release their
 * temporary byte arrays before returning.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElFileTSPServer extends TElCustomTSPServer
{
    
    static
    {
        fpc_init_typed_consts_helper();
    }
    
    public final boolean saveReplyToStream(int ServerResult, int FailureInfo, TElStream Stream)
    {
        boolean result = false;
        byte[] Reply = new byte[0];
        byte[][] replyRef = new byte[][] { Reply };
        // The reply is written only when createReply reports success; on failure nothing reaches
        // the stream and false is returned.
        result = createReply(ServerResult, FailureInfo, replyRef);
        Reply = replyRef[0];
        if (result)
        {
            Stream.write(Reply, 0, Reply != null ? Reply.length : 0);
        }
        replyRef = new byte[][] { Reply };
        SBUtils.releaseArray(replyRef);
        Reply = replyRef[0];
        return result;
    }
    
    public final int loadRequestFromStream(TElStream Stream)
    {
        int result = 0;
        byte[] Request = new byte[0];
        int Size = 0;
        // Reads from the current position to the end, so a stream of length 100 positioned at 20
        // yields an 80-byte request. The long difference is narrowed to int.
        Size = (int)(Stream.getLength() - Stream.getPosition());
        Request = (byte[]) system.fpc_setlength_dynarr_generic(Request, new byte[Size], false, true);
        Stream.read(Request, 0, Request != null ? Request.length : 0);
        // The result is whatever processRequest returns; the request buffer is released after it
        // returns.
        result = processRequest(Request);
        byte[][] requestRef = new byte[][] { Request };
        SBUtils.releaseArray(requestRef);
        Request = requestRef[0];
        return result;
    }
    
    public TElFileTSPServer(TSBBaseObject Owner)
    {
        super(Owner);
    }

    public TElFileTSPServer()
    {
        super();
	}

    public static TElFileTSPServer create__fpcvirtualclassmethod__(Class c)
    {
        TElFileTSPServer result = new TElFileTSPServer();
        return result;
    }

    public static TElFileTSPServer create(Class c)
    {
        // Builds a callable bound to class c and the name of the static factory, copies it into pv
        // and invokes it, so the instance comes from create__fpcvirtualclassmethod__.
        __fpc_virtualclassmethod_pv_t80 pv = new __fpc_virtualclassmethod_pv_t80();
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new __fpc_virtualclassmethod_pv_t80(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        TElFileTSPServer result = pv.invoke();
        return result;
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    private static final class __fpc_virtualclassmethod_pv_t80 extends FpcBaseProcVarType
    {
        public __fpc_virtualclassmethod_pv_t80(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public __fpc_virtualclassmethod_pv_t80(TMethod meth)
        {
            super(meth);
        }

        public __fpc_virtualclassmethod_pv_t80()
        {
        }

        public final TElFileTSPServer invoke()
        {
            TElFileTSPServer result = null;
            result = (TElFileTSPServer) invokeObjectFunc(new Object[0]);
            return result;
        }
    }

}
