/*
 * Passes a PKCS#11 notification arriving through JNI$PKCS11NotifyProc to the TElPKCS11Consumer
 * given as the application object, which supplies the returned value.
 */
package ObnoRix.PKI;

import ObnoRix.Base.JNI$PKCS11NotifyProc;

import org.freepascal.rtl.TObject;

//`
//PKCS#11 manager notification callback
//`
public class PKCS11NotifyCallback extends TObject implements
    JNI$PKCS11NotifyProc {
  public final long callback(long hSession, long aEvent, Object pApplication) {
    long result = 0L;
    // A null application object yields 0; a non-consumer object makes the cast throw
    // ClassCastException.
    if (pApplication == null) {
      result = 0L;
    }
    else {
      result = ((TElPKCS11Consumer) (pApplication)).handleNotification(hSession,
          aEvent);
    }
    return result;
  }

  static {
    fpc_init_typed_consts_helper();
  }
  static public void fpc_init_typed_consts_helper() {}
}
