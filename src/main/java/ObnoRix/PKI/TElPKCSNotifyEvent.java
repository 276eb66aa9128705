/*
 * Wraps a notification handler that takes a sender, a PKCS#11 session, a numeric notification flag
 * and an abort value, and forwards each call to the method or Callback it was bound to.
 */
package ObnoRix.PKI;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElPKCSNotifyEvent extends FpcBaseProcVarType
{
  /**
   * The arguments are boxed into an Object array in declaration order, so the bound method must
   * accept them in that order.
   */
  public final void invoke( TObject Sender,  TElPKCS11SessionInfo SessionInfo,  long NotificationFlag,  TSBBoolean AbortOperation) { Object[] stackArgs = new Object[]{Sender, SessionInfo, NotificationFlag, AbortOperation}; invokeObjectFunc(stackArgs); }
  public TElPKCSNotifyEvent(Object inst, String methodName, Class[] argTypes){super(inst, methodName, argTypes);}
  public TElPKCSNotifyEvent(TMethod meth){super(meth);}
  public TElPKCSNotifyEvent(){super();}

  /** Callback interface for implementing the event handler */
  public interface Callback {
    void tElPKCSNotifyEventCallback( TObject Sender,  TElPKCS11SessionInfo SessionInfo,  long NotificationFlag,  TSBBoolean AbortOperation);
  }

  /** Constructs event object from callback interface implementer */
  public TElPKCSNotifyEvent(Callback __intf) {
    // The type list must match the callback method exactly, with long as a primitive.
    super(__intf, "tElPKCSNotifyEventCallback", new Class[]{TObject.class, TElPKCS11SessionInfo.class, long.class, TSBBoolean.class});
  }
}
