package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

/**
 * Forwards consumer callbacks to a TElPKCS11Manager. Content updates do nothing, the slot argument
 * is ignored when closing sessions, and the unique ID is always empty.
 */
public class TElPKCS11ConsumerManager extends TElPKCS11Consumer 
{
    protected TElPKCS11Manager FOwner;
    
    protected void rescanContents(TElPKCS11SessionInfo Session)
    {
        FOwner.clearObjects();
        FOwner.refreshObjects();
    }
    
    protected void updateContents(TElPKCS11SessionInfo Session)
    {
        
    }
    
    protected void closeAllSessions(TElPKCS11SlotInfo Slot)
    {
        // The Slot parameter is not used; the owner's single session is closed.
        FOwner.closeSession();
    }
    
    protected long handleNotification(long hSession, long aEvent)
    {
        long result = 0;
        result = FOwner.handleNotification(hSession, aEvent); 
        return result;
    }
    
    public byte[] getUniqueID()
    {
        byte[] result = new byte[0] ;
        result = SBUtils.emptyArray();
        return result;
    }
  
}
