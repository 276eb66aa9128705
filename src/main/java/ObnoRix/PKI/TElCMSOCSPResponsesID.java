/*
 * Pairs an OCSP identifier with a digest of an OCSP response, so a response can be referenced and
 * later recognised. import_ fills both parts from a response: it copies the responder ID and
 * produced-at time, then serializes the basic response and hashes it. ocspResponseMatches repeats
 * the same serialization and hashing with the stored algorithm and compares the digests.
 * loadFromTag and saveToTag map the pair to an ASN.1 SEQUENCE whose hash element is optional on
 * input but always written on output. The identifier and hash objects are created once in the
 * constructor, and clear resets them in place.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBRDN;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.TObject;

public class TElCMSOCSPResponsesID extends TObject
{
    protected TElCMSOCSPIdentifier FOCSPIdentifier;
    protected TElCMSHash FOCSPHash;
    
    protected void loadFromTag(TElASN1ConstrainedTag Tag) { 
        clear();
        // Requires a SEQUENCE of one or two fields whose first field is itself a SEQUENCE.
        // Otherwise error 9221 is thrown, after the contents have already been cleared.
        if ((Tag.getTagId() & 0xff) != (((byte)0x30 | 32 | 0x00) & 0xff) || Tag.getCount() < 1 || Tag.getCount() > 2 || !Tag.getField(0).checkType((byte)(((byte)0x30 | 32 | 0x00)), true))
            throw new EElCMSError(9221, "Invalid OCSP responses ID");
        FOCSPIdentifier.loadFromTag((TElASN1ConstrainedTag)(Tag.getField(0)));
        // The optional hash may arrive either as a SEQUENCE or as a bare OCTET STRING, and each
        // goes to the matching loadFromTag overload. A second field of any other type is ignored,
        // and the hash stays cleared.
        if (Tag.getCount() == 2 && Tag.getField(1).checkType((byte)(((byte)0x30 | 32 | 0x00)), true))
            FOCSPHash.loadFromTag((TElASN1ConstrainedTag)(Tag.getField(1)));
        else
        if (Tag.getCount() == 2 && Tag.getField(1).checkType((byte)(4), false))
            FOCSPHash.loadFromTag(Tag.getField(1));
    }
    
    protected void saveToTag(TElASN1ConstrainedTag Tag) { 
        TElASN1ConstrainedTag CTag = null;
        ((TElASN1CustomTag)Tag).setTagId((byte)((byte)0x10 | 32 | 0x00));
        CTag = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
        FOCSPIdentifier.saveToTag((TElASN1ConstrainedTag)CTag);
        // The hash field is appended even when no hash was ever set, so a saved tag has two
        // fields.
        CTag = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
        FOCSPHash.saveToTag((TElASN1ConstrainedTag)CTag);
    }
    
    public TElCMSOCSPResponsesID() {
        super();
        FOCSPIdentifier = new TElCMSOCSPIdentifier();
        FOCSPHash = new TElCMSHash();        
    }
    
    public void Destroy() {
        Object[] t1;
		t1 = new Object[1];
		t1[0] = FOCSPIdentifier;
		SBUtils.freeAndNil(t1);
		FOCSPIdentifier = (TElCMSOCSPIdentifier)t1[0];
		t1 = new Object[1];
		t1[0] = FOCSPHash;
		SBUtils.freeAndNil(t1);
		FOCSPHash = (TElCMSHash)t1[0];
        t1 = null;
        super.Destroy();
    }
    
    public final void clear() {        
        FOCSPIdentifier.clear();
        FOCSPHash.clear();
    }
    
    public final void import_(TElOCSPResponse Response, int HashAlgorithm) {        
        TSBInteger Size = new TSBInteger();
        byte[] Buf = new byte[0];
        int Alg = 0;
        TElHashFunction HashFunc = null;
        try
        {
            // The responder name and a clone of the key hash are copied into the existing
            // identifier. producedAt becomes the identifier time as a shared Date reference.
            FOCSPIdentifier.FResponderID.getName().assign(Response.getResponderID().getName());
            FOCSPIdentifier.FResponderID.setSHA1KeyHash(SBUtils.cloneArray(Response.getResponderID().getSHA1KeyHash()));
            FOCSPIdentifier.FTime = Response.getProducedAt();
            TSBInteger.assign(0).fpcDeepCopy(Size);
            // Serialization takes two passes. The first call, with an empty buffer and Size reset
            // to zero, obtains the required length in Size. The buffer is then allocated to that
            // length, and the second call fills it.
            Response.saveBasic(Buf, 0, Size);
            Buf = new byte[TSBInteger.assign(Size)];
            Response.saveBasic(Buf, 0, Size);
            Alg = HashAlgorithm;
            HashFunc = new TElHashFunction(Alg, (TElCustomCryptoProvider) null);
            try
            {
                // The digest covers exactly Size bytes of the serialized basic response, using the
                // algorithm identifier the caller passed.
                HashFunc.update(Buf, 0, TSBInteger.assign(Size));
                FOCSPHash.FHashValue = HashFunc.finish();
            }
            finally {
				Object[] t2;
				t2 = new Object[1];
				t2[0] = HashFunc;
				SBUtils.freeAndNil(t2);
				HashFunc = (TElHashFunction)t2[0];
                t2 = null;
            }
            // The algorithm is recorded only after hashing finishes without an exception, and the
            // algorithm parameters are reset to an empty array.
            FOCSPHash.FHashAlgorithm = Alg;
            FOCSPHash.FHashAlgorithmParams = SBUtils.emptyArray();

        }
        finally {
            byte[][] t3;
            t3 = new byte[1][];
            org.freepascal.rtl.system.fpc_initialize_array_dynarr(t3, 0);
            t3[0] = Buf;
            // The serialized buffer is released in a finally block, so it is cleaned up even if
            // serialization or hashing throws.
            SBUtils.releaseArray(t3);
            Buf = t3[0];
        }
    }
    
    public final boolean ocspResponseMatches(TElOCSPResponse Response) {        
        boolean result = false;
        TSBInteger Size = new TSBInteger();
        byte[] Buf = new byte[0];
        byte[] HashValue = new byte[0];
        TElHashFunction HashFunc = null;
        
        result = false;
        // The cheap checks run first: responder name by RDN comparison, key hash by content, and
        // produced-at time by Objects.equals, which also treats two nulls as equal. Any mismatch
        // returns false without serializing or hashing.
        if (SBRDN.compareRDN(Response.getResponderID().getName(), FOCSPIdentifier.FResponderID.getName()) && SBUtils.compareContent(Response.getResponderID().getSHA1KeyHash(), FOCSPIdentifier.FResponderID.getSHA1KeyHash()) && java.util.Objects.equals(Response.getProducedAt(), FOCSPIdentifier.FTime))
        {
            try
            {
                TSBInteger.assign(0).fpcDeepCopy(Size);
                Response.saveBasic(Buf, 0, Size);
                Buf = new byte[TSBInteger.assign(Size)];
                Response.saveBasic(Buf, 0, Size);
                // The digest is recomputed with the algorithm stored in the hash object, so a hash
                // loaded from a tag is checked with its own algorithm.
                HashFunc = new TElHashFunction(FOCSPHash.FHashAlgorithm, (TElCustomCryptoProvider) null);
                try
                {
                    HashFunc.update(Buf, 0, TSBInteger.assign(Size));
                    HashValue = HashFunc.finish();
                }
                finally {
					Object[] t2;
					t2 = new Object[1];
					t2[0] = HashFunc;
					SBUtils.freeAndNil(t2);
					HashFunc = (TElHashFunction)t2[0];
                    t2 = null;
                }
                // True only when the stored digest and the freshly computed digest have equal
                // content.
                result = SBUtils.compareContent(FOCSPHash.FHashValue, HashValue);
            }
            finally {
                byte[][] t3;
                t3 = new byte[1][];
                org.freepascal.rtl.system.fpc_initialize_array_dynarr(t3, 0);
                t3[0] = Buf;
                SBUtils.releaseArray(t3);
                Buf = t3[0];
                t3 = new byte[1][];
                org.freepascal.rtl.system.fpc_initialize_array_dynarr(t3, 0);
                t3[0] = HashValue;
                SBUtils.releaseArray(t3);
                HashValue = t3[0];
            }
        }
        return result;
    }
    
    public TElCMSOCSPIdentifier getOCSPIdentifier() {
        return FOCSPIdentifier;
    }
    
    public TElCMSHash getOCSPHash() {
        return FOCSPHash;
    }
    
    static {
        fpc_init_typed_consts_helper();
    }
    
    public static void fpc_init_typed_consts_helper() {
        
    }
}
