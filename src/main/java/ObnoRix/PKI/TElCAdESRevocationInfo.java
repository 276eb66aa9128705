/*
 * Collects certificates, CRLs and OCSP responses in three containers that are created when an
 * instance is built. The certificate and CRL storages are handed out directly through getters.
 * OCSP responses are kept as private copies, which this class frees on removal, clear and Destroy.
 * assign merges another instance in by exporting its storages and copying each of its responses.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TSBBaseObject;

public class TElCAdESRevocationInfo extends TSBBaseObject 
{
    protected TElMemoryCertStorage FCertificates;

    protected TElMemoryCRLStorage FCRLs;

    protected ArrayList FOCSPResponses;

    /**
     * The returned response belongs to this object and is freed by removeOCSPResponse, clear or
     * Destroy.
     */
    public final TElOCSPResponse getOCSPResponse(int Index)
    {
        TElOCSPResponse result = null;
        result = (TElOCSPResponse)(FOCSPResponses.getItem(Index));
        return result;
    }


    public final int getOCSPResponseCount()
    {
        int result = 0;
        result = FOCSPResponses.getCount();
        return result;
    }


    /**
     * Each stored response is a copy made by addOCSPResponse, so each one is freed before the list
     * holding it.
     */
    public void Destroy()
    {
        int i = 0;
        {Object[] obj_ref = new Object[1];obj_ref[0] = FCertificates;SBUtils.freeAndNil(obj_ref);FCertificates = (TElMemoryCertStorage)obj_ref[0];}
        {Object[] obj_ref = new Object[1];obj_ref[0] = FCRLs;SBUtils.freeAndNil(obj_ref);FCRLs = (TElMemoryCRLStorage)obj_ref[0];}
        {int _stop=FOCSPResponses.getCount()-1;int _step=1;i = 0+_step-1;for (;_step > 0 ? i<=_stop : i>=_stop;i+=_step)((TElOCSPResponse)(FOCSPResponses.getItem(i))).Free();}
        {Object[] obj_ref = new Object[1];obj_ref[0] = FOCSPResponses;SBUtils.freeAndNil(obj_ref);FOCSPResponses = (ArrayList)obj_ref[0];};
        super.Destroy();
    }


    /**
     * With Clear false the source's responses are added after the existing ones, so assigning the
     * same source twice stores each OCSP response twice.
     */
    public final void assign(TElCAdESRevocationInfo Source, boolean Clear)
    {
        int i = 0;
        if (Clear)
            clear();
        ((TElCustomCertStorage)Source.FCertificates).exportTo(FCertificates);
        ((TElCustomCRLStorage)Source.FCRLs).exportTo(FCRLs);
        {int _stop=Source.getOCSPResponseCount()-1;int _step=1;i = 0+_step-1;for (;_step > 0 ? i<=_stop : i>=_stop;i+=_step)addOCSPResponse(Source.getOCSPResponse(i));}
    }


    public final void clear()
    {
        int i = 0;
        FCertificates.clear();
        FCRLs.clear();
        {int _stop=FOCSPResponses.getCount()-1;int _step=1;i = 0+_step-1;for (;_step > 0 ? i<=_stop : i>=_stop;i+=_step)((TElOCSPResponse)(FOCSPResponses.getItem(i))).Free();}
        FOCSPResponses.clear();
    }


    /**
     * Stores a fresh copy built with assign, so the caller keeps ownership of Resp; returns the
     * copy's index in the list.
     */
    public final int addOCSPResponse(TElOCSPResponse Resp)
    {
        int result = 0;
        TElOCSPResponse NewResp = (TElOCSPResponse)(null);
        NewResp = new TElOCSPResponse();
        NewResp.assign(Resp);
        result = FOCSPResponses.add(NewResp);
        return result;
    }


    /**
     * Frees the response first and then removes its slot from the list.
     */
    public final void removeOCSPResponse(int Index)
    {
        TElOCSPResponse resp = (TElOCSPResponse)(null);
        resp = (TElOCSPResponse)(FOCSPResponses.getItem(Index));
        {Object[] obj_ref = new Object[1];obj_ref[0] = resp;SBUtils.freeAndNil(obj_ref);resp = (TElOCSPResponse)obj_ref[0];}
        FOCSPResponses.removeAt(Index);
    }


    public TElMemoryCertStorage getCertificates()
    {
        TElMemoryCertStorage result = null;
        result = FCertificates;
        return result;
    }


    public TElMemoryCRLStorage getCRLs()
    {
        TElMemoryCRLStorage result = null;
        result = FCRLs;
        return result;
    }


    public static void fpc_init_typed_consts_helper()
    {
    }
    {
        // Runs before any constructor body, so every instance starts with three empty containers.
        FCertificates = new TElMemoryCertStorage();
        FCRLs = new TElMemoryCRLStorage();
        FOCSPResponses = new ArrayList();
    }
    static
    {
        fpc_init_typed_consts_helper();
    }

}
