package ObnoRix.PKI;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBOCSPCommon;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElPKCS7Signer;
import ObnoRix.Base.TSBInteger;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCMSSignature extends TObject 
{
	/**
	 * Feeds one attribute into the imprint hash as two separate DER elements: the OID (tag 6),
	 * then its value SET (tag 49). There is no enclosing SEQUENCE header. When Attribute is given,
	 * OID and Value are ignored; when HashFunc is null, frame.Func receives the bytes.
	 */
	public static final void $calculateValidationTimestampImprint$2409$hashAttribute($SBCMS$$_fpc_nestedvars$861 frame, TElCMSProperty Attribute, byte[] OID, byte[] Value, String DumpFName, TElHashFunction HashFunc, boolean IncludeInBuggyHashCalculation)
	{
		final class CallBlock
		{
			public byte[] Buffer;
			public CallBlock(byte[] Buffer)
			{
				this.Buffer = Buffer;
			}
		}

		CallBlock locals = new CallBlock(new byte[0]);

		TElASN1SimpleTag Tag = null;
		int size = 0;
		Tag = TElASN1SimpleTag.createInstance();
		try
		{
			// first the attribute OID tag is hashed, then the value set
			if (Attribute == null)
				Tag.setContent(OID);
			else
				Tag.setContent(Attribute.getObjectID());
			((TElASN1CustomTag)Tag).setTagId((byte)6);
			// saveToBuffer runs twice. With size 0 it reports the needed length, then it writes
			// into a buffer of that length. For example, an OID with 9 content bytes needs 11
			// bytes: tag, one length byte and content.
			size = 0;
			byte[][] tempRef_locals_Buffer1 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer1,0);
			tempRef_locals_Buffer1[0] = locals.Buffer;
			int[] tempRef_size1 = new int[1];
			tempRef_size1[0] = size;
			((TElASN1CustomTag)Tag).saveToBuffer(tempRef_locals_Buffer1, tempRef_size1);
			locals.Buffer = tempRef_locals_Buffer1[0];
			size = tempRef_size1[0];
			locals.Buffer = (byte[])system.fpc_setlength_dynarr_generic(locals.Buffer, new byte[size], false, true);
			byte[][] tempRef_locals_Buffer2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer2,0);
			tempRef_locals_Buffer2[0] = locals.Buffer;
			int[] tempRef_size2 = new int[1];
			tempRef_size2[0] = size;
			((TElASN1CustomTag)Tag).saveToBuffer(tempRef_locals_Buffer2, tempRef_size2);
			locals.Buffer = tempRef_locals_Buffer2[0];
			size = tempRef_size2[0];
			// Cut to the length actually written; size, not the array length, bounds the hash
			// input.
			locals.Buffer = (byte[])system.fpc_setlength_dynarr_generic(locals.Buffer, new byte[size], false, true);
			if (HashFunc == null)
				frame.Func.update(locals.Buffer, 0, size);
			else
				HashFunc.update(locals.Buffer, 0, size);
			// The same simple tag is reused for the value, and Value becomes the SET content.
			if (Attribute == null)
				Tag.setContent( SBUtils.cloneArray(Value) );
			else
				Tag.setContent(Attribute.getValue());
			((TElASN1CustomTag)Tag).setTagId((byte)49);
			// Reset to 0 so the value tag goes through the same length query.
			size = 0;
			byte[][] tempRef_locals_Buffer3 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer3,0);
			tempRef_locals_Buffer3[0] = locals.Buffer;
			int[] tempRef_size3 = new int[1];
			tempRef_size3[0] = size;
			((TElASN1CustomTag)Tag).saveToBuffer(tempRef_locals_Buffer3, tempRef_size3);
			locals.Buffer = tempRef_locals_Buffer3[0];
			size = tempRef_size3[0];
			locals.Buffer = (byte[])system.fpc_setlength_dynarr_generic(locals.Buffer, new byte[size], false, true);
			byte[][] tempRef_locals_Buffer4 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer4,0);
			tempRef_locals_Buffer4[0] = locals.Buffer;
			int[] tempRef_size4 = new int[1];
			tempRef_size4[0] = size;
			((TElASN1CustomTag)Tag).saveToBuffer(tempRef_locals_Buffer4, tempRef_size4);
			locals.Buffer = tempRef_locals_Buffer4[0];
			size = tempRef_size4[0];
			locals.Buffer = (byte[])system.fpc_setlength_dynarr_generic(locals.Buffer, new byte[size], false, true);
			
			if (HashFunc == null)
				frame.Func.update(locals.Buffer, 0, size);
			else
				HashFunc.update(locals.Buffer, 0, size);
			// The secondary hash gets only the raw SET content, without its tag and length bytes,
			// and only for attributes the caller flags with IncludeInBuggyHashCalculation.
			if (frame.CalcBuggyValue && IncludeInBuggyHashCalculation)				
			{
				frame.BuggyFunc.update(Tag.getContent(), 0, Tag.getContent() != null ? Tag.getContent().length : 0);
			}
		}
		finally
		{
			// Freed even when encoding or hashing throws; afterwards Tag is null.
			Object[] tempVar = new Object[1];
			tempVar[0] = Tag;
			SBUtils.freeAndNil(tempVar);
			Tag = (TElASN1SimpleTag)tempVar[0];
			byte[][] tempRef_locals_Buffer = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer,0);
			tempRef_locals_Buffer[0] = locals.Buffer;
			SBUtils.releaseArray(tempRef_locals_Buffer);
			locals.Buffer = tempRef_locals_Buffer[0];
		}
	}

	/**
	 * Unlike hashAttribute, this hashes one complete SEQUENCE (tag 48) holding the OID and the
	 * SET, so the sequence header is part of the hash input. It always goes into frame.Func.
	 */
	public static final void $calculateValidationTimestampImprint$2409$hashAttribute2($SBCMS$$_fpc_nestedvars$861 frame, byte[] OID, byte[] Value)
	{
		final class CallBlock
		{
			public byte[] Buffer;
			
			public CallBlock(byte[] Buffer)
			{
				this.Buffer = Buffer;
			}
		}		
		CallBlock locals = new CallBlock(new byte[0]);
		
		TElASN1ConstrainedTag Tag = null;
		TElASN1SimpleTag STag = null;
		int size = 0;
		Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			((TElASN1CustomTag)Tag).setTagId((byte)48);
			// Added before the value so the OID precedes the SET in the encoded sequence.
			STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
			((TElASN1CustomTag)STag).setTagId((byte)6);
			STag.setContent(OID);
			STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
			((TElASN1CustomTag)STag).setTagId((byte)49);
			STag.setContent(Value);
			// Same query-then-write pattern as in hashAttribute; the buffer is cut to size before
			// hashing.
			size = 0;
			byte[][] tempRef_locals_Buffer1 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer1,0);
			tempRef_locals_Buffer1[0] = locals.Buffer;
			int[] tempRef_size1 = new int[1];
			tempRef_size1[0] = size;
			((TElASN1CustomTag)Tag).saveToBuffer(tempRef_locals_Buffer1, tempRef_size1);
			locals.Buffer = tempRef_locals_Buffer1[0];
			size = tempRef_size1[0];
			locals.Buffer = (byte[])system.fpc_setlength_dynarr_generic(locals.Buffer, new byte[size], false, true);
			byte[][] tempRef_locals_Buffer2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer2,0);
			tempRef_locals_Buffer2[0] = locals.Buffer;
			int[] tempRef_size2 = new int[1];
			tempRef_size2[0] = size;
			((TElASN1CustomTag)Tag).saveToBuffer(tempRef_locals_Buffer2, tempRef_size2);
			locals.Buffer = tempRef_locals_Buffer2[0];
			size = tempRef_size2[0];
			locals.Buffer = (byte[])system.fpc_setlength_dynarr_generic(locals.Buffer, new byte[size], false, true);
			frame.Func.update(locals.Buffer, 0, size);
		}
		finally
		{
			Object[] tempVar = new Object[1];
			tempVar[0] = Tag;
			SBUtils.freeAndNil(tempVar);
			Tag = (TElASN1ConstrainedTag)tempVar[0];
			byte[][] tempRef_locals_Buffer = new byte[1][];
			system.fpc_initialize_array_dynarr(tempRef_locals_Buffer,0);
			tempRef_locals_Buffer[0] = locals.Buffer;
			SBUtils.releaseArray(tempRef_locals_Buffer);
			locals.Buffer = tempRef_locals_Buffer[0];
		}
	}

	/**
	 * One-shot digest of Count bytes from StartIndex with algorithm Alg. A new TElHashFunction per
	 * call means no state carries between calls, and Count 0 gives the digest of empty input.
	 */
	public static final byte[] $calculateValidationTimestampImprint$2409$hashBuffer($SBCMS$$_fpc_nestedvars$861 frame, byte[] Buffer, int StartIndex, int Count, int Alg)
	{
		TElHashFunction hash = null;
		
		byte[] result = new byte[0];
		hash = new TElHashFunction(Alg, (TElCustomCryptoProvider)null);
		try
		{
			hash.update(Buffer, StartIndex, Count);
			result = hash.finish();
		}
		finally
		{
			((TObject)hash).Free();
			hash = null;
		}
		return result;
	}

	/**
	 * Builds and returns the DER SEQUENCE { AlgorithmIdentifier of frame.HashAlgorithm,
	 * certificate hashes, CRL and OCSP hashes, unsigned attribute hashes }. Every entry is an
	 * OCTET STRING (tag 4) with the digest of one encoded item. Empty collections still give empty
	 * sequences.
	 */
	public static final byte[] $calculateValidationTimestampImprint$2409$prepareATSHashIndex($SBCMS$$_fpc_nestedvars$861 frame, TElSignedCMSMessage Msg, TElPKCS7Signer Signer)
	{
		final class CallBlock
		{
			public TSBInteger CSize;
			public byte[] result = new byte[0];
			public byte[] CBuf;
			public byte[] Hash;
			public TElASN1ConstrainedTag Tag;
			public TElASN1ConstrainedTag CTag;
			public TElASN1ConstrainedTag CertSeq;
			public TElASN1ConstrainedTag RevSeq;
			public TElASN1ConstrainedTag AttrSeq;
			public TElASN1SimpleTag STag;
			public TElASN1SimpleTag SCntTag;
			public int I;
			
			public CallBlock(TSBInteger CSize, byte[] result, byte[] CBuf, byte[] Hash, TElASN1ConstrainedTag Tag, TElASN1ConstrainedTag CTag, TElASN1ConstrainedTag CertSeq, TElASN1ConstrainedTag RevSeq, TElASN1ConstrainedTag AttrSeq, TElASN1SimpleTag STag, TElASN1SimpleTag SCntTag, int I)
			{
				this.CSize = CSize;
				this.result = result;
				this.CBuf = CBuf;
				this.Hash = Hash;
				this.Tag = Tag;
				this.CTag = CTag;
				this.CertSeq = CertSeq;
				this.RevSeq = RevSeq;
				this.AttrSeq = AttrSeq;
				this.STag = STag;
				this.SCntTag = SCntTag;
				this.I = I;
			}
		}
		
		// CSize is a mutable holder that saveToBuffer fills with the required or written length.
		CallBlock locals = new CallBlock(new TSBInteger(),new byte[0],new byte[0],new byte[0],null,null,null,null,null,null,null,0);

		locals.Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			((TElASN1CustomTag)locals.Tag).setTagId((byte)48);
			// Within the outer sequence the algorithm identifier comes first.
			locals.CTag = (TElASN1ConstrainedTag)locals.Tag.getField(locals.Tag.addField(true));
			SBPKCS7Utils.saveAlgorithmIdentifier(locals.CTag, SBConstants.getOIDByAlgorithm(frame.HashAlgorithm), SBUtils.emptyArray(), (byte)0, true);
			locals.CertSeq = (TElASN1ConstrainedTag)locals.Tag.getField(locals.Tag.addField(true));
			((TElASN1CustomTag)locals.CertSeq).setTagId((byte)48);
			// With no certificates the loop does not run, and an empty sequence is still encoded.
			// Hashes follow the certificate list order.
			for (locals.I = 0; locals.I <= (Msg.getCertificates().getCount() - 1); locals.I++)			
			{
				// Reset to 0 before each item so saveToBuffer first reports that item's length.
				TSBInteger.assign(0).fpcDeepCopy(locals.CSize);
				Msg.getCertificates().getCertificate(locals.I).saveToBuffer(locals.CBuf, locals.CSize);
				locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
				Msg.getCertificates().getCertificate(locals.I).saveToBuffer(locals.CBuf, locals.CSize);
				locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
				// Only the first CSize bytes, the encoded certificate, are hashed.
				locals.Hash = $calculateValidationTimestampImprint$2409$hashBuffer(frame, locals.CBuf, 0, TSBInteger.assign(locals.CSize), frame.HashAlgorithm);
				byte[][] tempRef_locals_CBuf = new byte[1][];
				system.fpc_initialize_array_dynarr(tempRef_locals_CBuf,0);
				tempRef_locals_CBuf[0] = locals.CBuf;
				SBUtils.releaseArray(tempRef_locals_CBuf);
				locals.CBuf = tempRef_locals_CBuf[0];
				locals.STag = (TElASN1SimpleTag)locals.CertSeq.getField(locals.CertSeq.addField(false));
				((TElASN1CustomTag)locals.STag).setTagId((byte)4);
				locals.STag.setContent(locals.Hash);
				byte[][] tempRef_locals_Hash = new byte[1][];
				system.fpc_initialize_array_dynarr(tempRef_locals_Hash,0);
				tempRef_locals_Hash[0] = locals.Hash;
				SBUtils.releaseArray(tempRef_locals_Hash);
				locals.Hash = tempRef_locals_Hash[0];
			}
			
			locals.RevSeq = (TElASN1ConstrainedTag)locals.Tag.getField(locals.Tag.addField(true));
			((TElASN1CustomTag)locals.RevSeq).setTagId((byte)48);
			// CRL hashes fill the revocation sequence first, and OCSP hashes are appended after
			// them below, so this order is part of the encoding.
			for (locals.I = 0; locals.I <= (((TElCustomCRLStorage)Msg.getCRLs()).getCount() - 1); locals.I++)		
			{
				TSBInteger.assign(0).fpcDeepCopy(locals.CSize);
				((TElCustomCRLStorage)Msg.getCRLs()).getCRL(locals.I).saveToBuffer(locals.CBuf, locals.CSize);
				locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
				((TElCustomCRLStorage)Msg.getCRLs()).getCRL(locals.I).saveToBuffer(locals.CBuf, locals.CSize);
				locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
				locals.Hash = $calculateValidationTimestampImprint$2409$hashBuffer(frame, locals.CBuf, 0, TSBInteger.assign(locals.CSize), frame.HashAlgorithm);
				byte[][] tempRef_locals_CBuf = new byte[1][];
				system.fpc_initialize_array_dynarr(tempRef_locals_CBuf,0);
				tempRef_locals_CBuf[0] = locals.CBuf;
				SBUtils.releaseArray(tempRef_locals_CBuf);
				locals.CBuf = tempRef_locals_CBuf[0];
				
				locals.STag = (TElASN1SimpleTag)locals.RevSeq.getField(locals.RevSeq.addField(false));
				((TElASN1CustomTag)locals.STag).setTagId((byte)4);
				locals.STag.setContent(locals.Hash);
				byte[][] tempRef_locals_Hash = new byte[1][];
				system.fpc_initialize_array_dynarr(tempRef_locals_Hash,0);
				tempRef_locals_Hash[0] = locals.Hash;
				SBUtils.releaseArray(tempRef_locals_Hash);
				locals.Hash = tempRef_locals_Hash[0];
			}
			
			// OCSP responses are wrapped as [1] { OID, response } and their hashes go to the revocation sequence
			locals.CTag = new TElASN1ConstrainedTag();
			try
			{
				((TElASN1CustomTag)locals.CTag).setTagId((byte)-95);				
				locals.STag = (TElASN1SimpleTag)locals.CTag.getField(locals.CTag.addField(false));
				((TElASN1CustomTag)locals.STag).setTagId((byte)6);
				locals.STag.setContent(TByteArrayConst.assign(SBOCSPCommon.SB_OID_OCSP_RESPONSE));
				// This content tag writes no header, so the response bytes are emitted as they are
				// inside the [1] wrapper.
				locals.SCntTag = (TElASN1SimpleTag)locals.CTag.getField(locals.CTag.addField(false));
				((TElASN1CustomTag)locals.SCntTag).setWriteHeader(false);
				// The single wrapper is reused. Each pass replaces the response content, so every
				// digest covers exactly one [1] { OID, response } encoding.
				for (locals.I = 0; locals.I <= (Msg.getOCSPResponses().getCount() - 1); locals.I++)
				{
					TSBInteger.assign(0).fpcDeepCopy(locals.CSize);
					Msg.getOCSPResponses().getResponse(locals.I).save(locals.CBuf, 0, locals.CSize);
					locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
					Msg.getOCSPResponses().getResponse(locals.I).save(locals.CBuf, 0, locals.CSize);
					locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
					
					locals.SCntTag.setContent(locals.CBuf);
					byte[][] tempRef_locals_CBuf = new byte[1][];
					system.fpc_initialize_array_dynarr(tempRef_locals_CBuf,0);
					tempRef_locals_CBuf[0] = locals.CBuf;
					SBUtils.releaseArray(tempRef_locals_CBuf);
					locals.CBuf = tempRef_locals_CBuf[0];
					TSBInteger.assign(0).fpcDeepCopy(locals.CSize);
					((TElASN1CustomTag)locals.CTag).saveToBuffer(locals.CBuf, locals.CSize);
					locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
					((TElASN1CustomTag)locals.CTag).saveToBuffer(locals.CBuf, locals.CSize);
					locals.CBuf = (byte[])system.fpc_setlength_dynarr_generic(locals.CBuf, new byte[TSBInteger.assign(locals.CSize)], false, true);
					locals.Hash = $calculateValidationTimestampImprint$2409$hashBuffer(frame, locals.CBuf, 0, TSBInteger.assign(locals.CSize), frame.HashAlgorithm);
					byte[][] tempRef_locals_CBuf2 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempRef_locals_CBuf2,0);
					tempRef_locals_CBuf2[0] = locals.CBuf;
					SBUtils.releaseArray(tempRef_locals_CBuf2);
					locals.CBuf = tempRef_locals_CBuf2[0];
					locals.STag = (TElASN1SimpleTag)locals.RevSeq.getField(locals.RevSeq.addField(false));
					((TElASN1CustomTag)locals.STag).setTagId((byte)4);
					locals.STag.setContent(locals.Hash);
					byte[][] tempRef_locals_Hash2 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempRef_locals_Hash2,0);
					tempRef_locals_Hash2[0] = locals.Hash;
					SBUtils.releaseArray(tempRef_locals_Hash2);
					locals.Hash = tempRef_locals_Hash2[0];
				}
			}
			finally
			{
				// Frees only the standalone OCSP wrapper created above; by now locals.CTag no
				// longer points at the algorithm identifier field of Tag.
				Object[] tempVar = new Object[1];
				tempVar[0] = locals.CTag;
				SBUtils.freeAndNil(tempVar);
				locals.CTag = (TElASN1ConstrainedTag)tempVar[0];
			}
			
			// Unsigned attribute hashes form the last sequence of the index.
			locals.AttrSeq = (TElASN1ConstrainedTag)locals.Tag.getField(locals.Tag.addField(true));
			((TElASN1CustomTag)locals.AttrSeq).setTagId((byte)48);
			frame.TmpAttrs = new TElPKCS7Attributes();
			try
			{
				// Without FPreserveUnsignedAttributes, the attributes are saved anew from the
				// current state; otherwise the signer's unauthenticated attributes are copied as
				// they stand.
				if (!frame.$self.FPreserveUnsignedAttributes)
					frame.$self.saveUnsignedAttributes(frame.TmpAttrs);
				else
					frame.$self.FPKCS7Signer.getUnauthenticatedAttributes().copy(frame.TmpAttrs);
				// Must run before getRawAttributeSequence is read in the loop below.
				frame.TmpAttrs.recalculateRawAttributeSequences();
				for (locals.I = 0; locals.I <= (frame.TmpAttrs.getCount() - 1); locals.I++)
				{
					locals.CBuf = frame.TmpAttrs.getRawAttributeSequence(locals.I);
					// A null raw sequence is hashed as zero bytes, so it still yields an entry.
					locals.Hash = $calculateValidationTimestampImprint$2409$hashBuffer(frame, locals.CBuf, 0, locals.CBuf != null ? locals.CBuf.length : 0, frame.HashAlgorithm);
					locals.STag = (TElASN1SimpleTag)locals.AttrSeq.getField(locals.AttrSeq.addField(false));
					((TElASN1CustomTag)locals.STag).setTagId((byte)4);
					locals.STag.setContent(locals.Hash);
					byte[][] tempRef_locals_Hash3 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempRef_locals_Hash3,0);
					tempRef_locals_Hash3[0] = locals.Hash;
					SBUtils.releaseArray(tempRef_locals_Hash3);
					locals.Hash = tempRef_locals_Hash3[0];
				}
			}
			finally
			{
				// frame.TmpAttrs is left null after this, even when hashing throws.
				Object[] tempVar2 = new Object[1];
				tempVar2[0] = frame.TmpAttrs;
				SBUtils.freeAndNil(tempVar2);
				frame.TmpAttrs = (TElPKCS7Attributes)tempVar2[0];
			}
			
			// The whole index is encoded the same way, and the result is that DER encoding, not a
			// digest of it.
			TSBInteger.assign(0).fpcDeepCopy(locals.CSize);
			((TElASN1CustomTag)locals.Tag).saveToBuffer(locals.result, locals.CSize);
			locals.result = (byte[])system.fpc_setlength_dynarr_generic(locals.result, new byte[TSBInteger.assign(locals.CSize)], false, true);
			((TElASN1CustomTag)locals.Tag).saveToBuffer(locals.result, locals.CSize);
			locals.result = (byte[])system.fpc_setlength_dynarr_generic(locals.result, new byte[TSBInteger.assign(locals.CSize)], false, true);
		}
		finally
		{
			Object[] tempVar3 = new Object[1];
			tempVar3[0] = locals.Tag;
			SBUtils.freeAndNil(tempVar3);
			locals.Tag = (TElASN1ConstrainedTag)tempVar3[0];
		}
		return locals.result;
	}

}
