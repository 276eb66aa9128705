/* Stand-in for ObnoRix.Base.JNI's PKCS11NotifyProc (absent here): the Java side of a session's
   CK_NOTIFY callback; JNI.c_OpenSession passes the application object given at the open. */
package ObnoRix.Base;

public interface JNI$PKCS11NotifyProc {
    long callback(long hSession, long aEvent, Object pApplication);
}
