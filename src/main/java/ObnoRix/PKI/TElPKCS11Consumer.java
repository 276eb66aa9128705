/*
 * Abstract callbacks a PKCS#11 owner implements so token events can trigger content rescans,
 * updates, session closing and notifications.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.TObject;

public abstract class TElPKCS11Consumer extends TObject 
{
    protected abstract void rescanContents(TElPKCS11SessionInfo Session);
    protected abstract void updateContents(TElPKCS11SessionInfo Session);
    protected abstract void closeAllSessions(TElPKCS11SlotInfo Slot);
    protected abstract long handleNotification(long hSession, long event);
    public abstract byte[] getUniqueID();
    
    
}
