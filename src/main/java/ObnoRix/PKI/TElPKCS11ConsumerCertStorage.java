/*
 * Forwards PKCS#11 consumer callbacks to a TElPKCS11CertStorage. Rescans rebuild a session's
 * object list and certificate contexts, updates refresh them in place, and in on-demand mode both
 * then request every certificate.
 */
package ObnoRix.PKI;

public class TElPKCS11ConsumerCertStorage extends TElPKCS11Consumer 
{
    protected TElPKCS11CertStorage FOwner;
    
    protected void rescanContents(TElPKCS11SessionInfo Session)
    {
        int I = 0;
        // Object instances are cleared before the list is refreshed, so the certificate contexts
        // are rebuilt from a fresh object list.
        Session.clearObjectInstances();
        Session.refreshObjectList();
        FOwner.refreshCertificateContexts(Session);
        // The option mask is tested as a bit flag. The loop runs from index 0 to Count-1 and is
        // skipped entirely when Count is 0, since Last is then -1.
        if (SBPKCS11Base.pcsoOnDemandMode == (FOwner.getPKCS11Options() & SBPKCS11Base.pcsoOnDemandMode))
        {
            int Last = FOwner.getCount() - 1;
            for (I = 0; I <= Last; I++)
            {
                FOwner.getCertificate(I);
            }
        }
    }
    
    protected void updateContents(TElPKCS11SessionInfo Session)
    {
        int I = 0;
        // Unlike a rescan, nothing is cleared first; the existing list and contexts are updated.
        Session.updateObjectList();
        FOwner.updateCertificateContexts(Session);
        if (SBPKCS11Base.pcsoOnDemandMode == (FOwner.getPKCS11Options() & SBPKCS11Base.pcsoOnDemandMode))
        {
            int Last = FOwner.getCount() - 1;
            for (I = 0; I <= Last; I++)
            {
                FOwner.getCertificate(I);
            }
        }
    }
    
    protected void closeAllSessions(TElPKCS11SlotInfo Slot)
    {
        FOwner.closeAllSessions(Slot);     
    }
    
    protected long handleNotification(long hSession, long aEvent)
    {
        long result = 0;
        result = FOwner.handleNotification(hSession, aEvent); 
        return result;
    }
    
    public byte[] getUniqueID()
    {
        byte[] result = new byte[0];
        result = FOwner.getUniqueID();
        return result;
    } 
    
}
