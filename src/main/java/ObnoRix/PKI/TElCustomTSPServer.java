/*
 * Parses a time-stamp request, either an ordinary time-stamp request or an Authenticode time-stamp
 * request, and builds the signed reply. processRequest decodes raw, base64 or Unicode base64 input
 * and walks its ASN.1 tree. It stores what it finds in the fields: message imprint, hash
 * algorithm, policy, nonce, certificate flag and Authenticode payload. createReply must run after
 * processRequest because it reads those fields. It configures the shared FSigner, signs either the
 * TSTInfo from createTSTInfo or the Authenticode payload, and wraps the result. createTSTInfo also
 * draws on FTSPInfo for serial number, time, accuracy and TSA name.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBPEM;
import ObnoRix.Base.SBTSPCommon;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMessageSigner;
import ObnoRix.Base.TElTSPClass;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * Holds per-request state between processRequest and createReply, so one instance handles one
 * request at a time.
 */
public class TElCustomTSPServer extends TElTSPClass
{
	/**
	 * Created in each constructor, reconfigured on every createReply call and freed in Destroy.
	 */
	protected TElMessageSigner FSigner;

	protected boolean FCertReq;

	/**
	 * Holds the complete DER encoding of the request's imprint sequence, tag and length included,
	 * so createTSTInfo can append it unchanged.
	 */
	protected byte[] FMessageImprint;

	/**
	 * Holds an already-encoded OID with its tag 6 header, or an empty array when the request names
	 * no policy, which makes createTSTInfo fall back to FDefaultPolicy.
	 */
	protected byte[] FReqPolicy;

	/**
	 * Holds raw OID content without tag or length; createTSTInfo adds the tag 6 header when it
	 * uses it.
	 */
	protected byte[] FDefaultPolicy;

	protected boolean FIncludeNonce;
	protected int FPKIFailureInfo;
	protected TElServerTSPInfo FTSPInfo = new TElServerTSPInfo();

	protected TElCustomCertStorage FCertificates;

	/**
	 * Set by processRequest when the request's first child matches the Authenticode time-stamp
	 * OID; it selects the branch in createReply.
	 */
	protected boolean FIsAuthenticode;

	protected byte[] FAuthenticodeBinary;
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Builds the DER TSTInfo sequence from the request fields and FTSPInfo: version, policy,
	 * imprint, serial, time, then optional accuracy, nonce and TSA name. The result is the content
	 * that createReply signs.
	 */
	protected final byte[] createTSTInfo()
	{
		byte[] result = new byte[0];
		int sz;
		byte[] tmp;
		byte[] s = new byte[0];
		byte[] sn = new byte[0];
		TElASN1SimpleTag Tag;
		TElByteArrayList l;

		result = new byte[0];
		tmp = new byte[0];
		s = new byte[0];
		sn = new byte[0];

		sz = 0;
		Tag = null;
		l = null;
		//create structure: iteminfo ::= seq( int version, policy, data, sn, time, accuracy, nonce, nametag )
		if (FTSPInfo.getAccuracySet()) {
			//accuracy ::= seq( int secs, milli, micro )
			l = new TElByteArrayList();
			// Accuracy is encoded first into s and only appended after the time field. s is later
			// reused as a scratch buffer for the TSA name.
			l.add(SBASN1.writeInteger(FTSPInfo.getAccuracySec(), (byte)2));

			// Milliseconds and microseconds carry context-specific tags instead of the INTEGER tag
			// 2 used for seconds.
			l.add(SBASN1.writeInteger(FTSPInfo.getAccuracyMilli(), (byte)0x80));

			l.add(SBASN1.writeInteger(FTSPInfo.getAccuracyMicro(), (byte)0x81));
			s = SBASN1.writeListSequence(l);
			Object[] refAccuracyList = new Object[] { l };
			SBUtils.freeAndNil(refAccuracyList);
			l = (TElByteArrayList)refAccuracyList[0];
		}
		l = new TElByteArrayList();
		// The version written is always 1, matching the only version processRequest accepts.
		l.add(SBASN1.writeInteger(1, (byte)2));

		// A request policy wins whenever it is non-empty; it is already encoded, so it is added as
		// is.
		if (((FReqPolicy != null)?FReqPolicy.length:0) <= 0) {
			l.add(SBASN1.writePrimitive((byte)6, FDefaultPolicy));
		} else {
			l.add(FReqPolicy);
		}
		l.add(FMessageImprint);

		sn = FTSPInfo.getSerialNumber();
		l.add(SBASN1.writeInteger(sn, (byte)2));

		l.add(SBASN1.writeGeneralizedTime(FTSPInfo.getTime()));

		if (FTSPInfo.getAccuracySet()) {
			l.add(s);
		}
		if (FIncludeNonce) {
			// The nonce bytes taken from the request are written back verbatim as INTEGER content,
			// so the reply echoes them exactly.
			l.add(SBASN1.writePrimitive((byte)2, FTSPInfo.getNonce()));
		}
		if ((FTSPInfo.getTSAName() != null) && FTSPInfo.getTSANameSet()) {
			Tag = TElASN1SimpleTag.createInstance();
			FTSPInfo.getTSAName().saveToTag(Tag);
			//first pass only gets the required size
			sz = 0;
			// Two-pass sizing: the call at 117 with a zero-length buffer reports the needed size,
			// the call at 126 fills a buffer of that size, and 130 trims s to the length actually
			// written.
			s = (byte[])system.fpc_setlength_dynarr_generic(s, new byte[sz], false, true);
			byte[][] refBuf = new byte[][] { s };
			int[] refSize = new int[] { sz };
			((TElASN1CustomTag)Tag).saveToBuffer(refBuf, refSize);
			s = refBuf[0];
			sz = refSize[0];
			byte[][] refRelease = new byte[][] { s };
			SBUtils.releaseArray(refRelease);
			s = refRelease[0];
			s = (byte[])system.fpc_setlength_dynarr_generic(s, new byte[sz], false, true);
			refBuf = new byte[][] { s };
			refSize = new int[] { sz };
			((TElASN1CustomTag)Tag).saveToBuffer(refBuf, refSize);
			s = refBuf[0];
			sz = refSize[0];

			s = (byte[])system.fpc_setlength_dynarr_generic(s, new byte[sz], false, true);

			tmp = s;
			//context-specific constructed tag [0]
			s = SBASN1.writePrimitive((byte)0xA0, s);
			// tmp keeps the unwrapped name bytes so they can be released once the [0] wrapper has
			// been built.
			refRelease = new byte[][] { tmp };
			SBUtils.releaseArray(refRelease);
			tmp = refRelease[0];
			l.add(s);
			refRelease = new byte[][] { s };
			SBUtils.releaseArray(refRelease);
			s = refRelease[0];
			Object[] refTag = new Object[] { Tag };
			SBUtils.freeAndNil(refTag);
			Tag = (TElASN1SimpleTag)refTag[0];
		}

		// When accuracy, nonce and name are all absent, the sequence holds five elements.
		result = SBASN1.writeListSequence(l);
		Object[] refList = new Object[] { l };
		SBUtils.freeAndNil(refList);
		l = (TElByteArrayList)refList[0];
		return result;
	}

	/**
	 * Returns 0 when the request is accepted and -1 otherwise. On success it leaves the parsed
	 * values in the fields for createReply. A license failure throws before any parsing.
	 */
	protected final int processRequest(byte[] Request)
	{
		int result = 0;
		byte[] TmpBuf = new byte[0];
		int TmpBufSize;
		int ReqLen;
		TElASN1ConstrainedTag ASN;
		TElASN1ConstrainedTag Sequence;
		TElASN1ConstrainedTag Field;
		TElASN1SimpleTag Param;
		int sz;
		int fld;
		TmpBuf = new byte[0];

		TmpBufSize = 0;
		ReqLen = 0;
		ASN = null;
		Sequence = null;
		Field = null;
		Param = null;
		sz = 0;
		fld = 0;

		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded(1))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

		try 
		{
			// Starts as the input length; the decode branches overwrite it with the decoded
			// length.
			TmpBufSize = ((Request != null)?Request.length:0);
			// Unicode base64 is tried first, then plain base64; anything else is copied as raw
			// DER.
			if (!SBPEM.isBase64UnicodeSequence(Request, 0, (Request != null)?Request.length:0))

				if (!SBPEM.isBase64Sequence(Request, 0, (Request != null)?Request.length:0))

					TmpBuf = SBUtils.cloneArray(Request);
				else 
				{

					// The output buffer is sized to the input length, which is never smaller than
					// the decoded data; 199 then trims it to the size the decoder reports.
					TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(Request != null)?Request.length:0], false, true);
					byte[][] refBuf = new byte[][] { TmpBuf };
					int[] refSize = new int[] { TmpBufSize };
					SBEncoding.base64Decode(Request, refBuf, refSize);
					TmpBuf = refBuf[0];
					TmpBufSize = refSize[0];

					TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[TmpBufSize], false, true);

				}
			else 
			{

				TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(Request != null)?Request.length:0], false, true);
				byte[][] refBuf = new byte[][] { TmpBuf };
				int[] refSize = new int[] { TmpBufSize };
				SBEncoding.base64UnicodeDecode(Request, refBuf, refSize);
				TmpBuf = refBuf[0];
				TmpBufSize = refSize[0];

				TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[TmpBufSize], false, true);

			}

			// -1 stays the result unless one of the two parse paths below sets 0. The two flags
			// are cleared so that a rejected request does not keep the previous request's values.
			result = -1;

			FCertReq = false;

			FIncludeNonce = false;

			try 
			{
				ASN = TElASN1ConstrainedTag.createInstance();

				try 
				{
					try 
					{
						// A parse exception becomes ReqLen -1 unless defaultExceptionHandler asks
						// for it to be rethrown.
						ReqLen = ASN.loadFromBufferSingle(TmpBuf);
					} catch (Exception e) 
					{
						if (SBUtils.defaultExceptionHandler(e)) 
						{
							throw e;
						}
						ReqLen = -1;
					}
					if ((ReqLen != -1) && (ASN.getCount() != 0)) {
						Field = (TElASN1ConstrainedTag)ASN.getField(0);
						// The top element must be constructed with at least two children;
						// otherwise the result stays -1.
						if ((Field != null) && Field.getIsConstrained() && (Field.getCount() >= 2)) 
						{
							FIsAuthenticode = false;
							Param = (TElASN1SimpleTag)Field.getField(0);
							if ((Param != null) && !Param.getIsConstrained() && (Param.getTagId() == 6)) {
								if (SBUtils.compareContent(Param.getContent(), TByteArrayConst.assign(SBTSPCommon.SB_TSP_OID_AUTHENTICODE_TIMESTAMP))) {
									FIsAuthenticode = true;
								}
							}
							if (FIsAuthenticode) 
							{
								// Authenticode path: the second child must be a sequence whose
								// first child is the PKCS#7 data OID. Its second child's first
								// element, a tag 4 primitive, supplies FAuthenticodeBinary.
								Sequence = (TElASN1ConstrainedTag)Field.getField(1);
								if ((Sequence != null) && Sequence.getIsConstrained()) 
								{
									Param = (TElASN1SimpleTag)Sequence.getField(0);
									if ((Param != null) && !Param.getIsConstrained() && (Param.getTagId() == 6)
											&& SBUtils.compareContent(Param.getContent(), TByteArrayConst.assign(SBTSPCommon.SB_TSP_OID_PKCS7_DATA))) 
									{
										Sequence = (TElASN1ConstrainedTag)Sequence.getField(1);
										if (Sequence != null) 
										{
											Param = (TElASN1SimpleTag)Sequence.getField(0);
											if ((Param != null) && !Param.getIsConstrained() && (Param.getTagId() == 4)) 
											{
												FAuthenticodeBinary =  Param.getContent();
												result = 0;
											}
										}
									}
								}
							}
							//reading version
							else if ((Param != null) && !Param.getIsConstrained() && (Param.getTagId() == 2)
									&& (SBASN1Tree.asn1ReadInteger(Param) == 1)) 
							{
								// Ordinary path: after version 1, the second child is the imprint
								// sequence, which is saved whole before its algorithm identifier
								// is inspected.
								Sequence = (TElASN1ConstrainedTag)Field.getField(1);
								if ((Sequence != null) && Sequence.getIsConstrained()) 
								{
									//reading messageimprint
									//getting size
									sz = 0;
									// Same two-pass pattern as in createTSTInfo: learn the size,
									// fill, then trim to the reported length.
									FMessageImprint = (byte[])system.fpc_setlength_dynarr_generic(FMessageImprint, new byte[sz], false, true);
									byte[][] refImprint = new byte[][] { FMessageImprint };
									int[] refSize = new int[] { sz };
									Sequence.saveToBuffer(refImprint, refSize);
									FMessageImprint = refImprint[0];
									sz = refSize[0];

									//....saving data
									FMessageImprint = (byte[])system.fpc_setlength_dynarr_generic(FMessageImprint, new byte[sz], false, true);
									refImprint = new byte[][] { FMessageImprint };
									refSize = new int[] { sz };
									Sequence.saveToBuffer(refImprint, refSize);
									FMessageImprint = refImprint[0];
									sz = refSize[0];

									//resizing
									FMessageImprint = (byte[])system.fpc_setlength_dynarr_generic(FMessageImprint, new byte[sz], false, true);

									//extracting hash algorithm info
									Sequence = (TElASN1ConstrainedTag)Sequence.getField(0);
									if ((Sequence != null) && Sequence.getIsConstrained()) 
									{
										Param = (TElASN1SimpleTag)Sequence.getField(0);
										if ((Param != null) && !Param.getIsConstrained() && (Param.getTagId() == 6)) 
										{
											// The algorithm OID is mapped to a constant; only a
											// value other than 32767 lets parsing continue.
											FTSPInfo.FHashAlgorithm = SBConstants.getHashAlgorithmByOID(Param.getContent());
											if (FTSPInfo.FHashAlgorithm != 32767) 
											{
												// Optional fields are consumed in order from index
												// 2, each advancing fld only when present. Example:
												// version, imprint, nonce, certReq gives no policy,
												// so the nonce is found at 2, fld becomes 3 and the
												// certReq boolean is read there.
												fld = 2;
												FReqPolicy = new byte[0];
												Param = (TElASN1SimpleTag)Field.getField(fld);
												//extracting policy oid
												if ((Param != null) && !Param.getIsConstrained() && (Param.getTagId() == 6)) 
												{
													sz = 0;
													// The policy is stored re-encoded with its tag 6
													// header, which is the form createTSTInfo expects.
													FReqPolicy = SBASN1.writePrimitive((byte)6, Param.getContent());
													fld++;
													Param = (TElASN1SimpleTag)Field.getField(fld);
												}
												if ((Param != null) && !Param.getIsConstrained() && (Param.getTagId() == 2)) 
												{
													FTSPInfo.setNonce(Param.getContent());
													FIncludeNonce = true;
													fld++;
													Param = (TElASN1SimpleTag)Field.getField(fld);
												}
												FCertReq = false;
												if ((Param != null) && !Param.getIsConstrained() && (Param.getTagId() == 1)) 
												{
													// The boolean is read as an integer: zero or below
													// means false, any positive value means true.
													if (SBASN1Tree.asn1ReadInteger(Param) <= 0) 
													{
														FCertReq = false;
													}
													else 
													{
														FCertReq = true;
													}
												}
												result = 0;
											}
										}
									}
								}
							}
						}
					}
				} finally 
				{
					// The tree is freed whether or not parsing succeeded.
					Object[] refASN = new Object[] { ASN };
					SBUtils.freeAndNil(refASN);
					ASN = (TElASN1ConstrainedTag)refASN[0];
				}
			} catch (Exception e) 
			{
				// Errors swallowed here leave the result at -1.
				if (SBUtils.defaultExceptionHandler(e)) 
				{
					throw e;
				}
			}
		} finally 
		{
			// The decoded buffer is released on every exit from the try block, including rethrown
			// exceptions.
			byte[][] refTmpBuf = new byte[][] { TmpBuf };
			SBUtils.releaseArray(refTmpBuf);
			TmpBuf = refTmpBuf[0];
		}
		return result;
	}

	/**
	 * Reply is a one-element holder for the output. In the ordinary branch the result is true only
	 * when both signing passes succeed; on failure Reply[0] is set to an empty array.
	 */
	protected final boolean createReply(int ServerResult, int FailureInfo, byte[][] Reply)
	{
		boolean result = false;
		int R;
		TSBInteger sz = new TSBInteger();
		byte[] token = new byte[0];
		byte[] s = new byte[0];
		byte[] SigTime = new byte[0];
		byte[] Tmp = new byte[0];
		TElByteArrayList l;

		token = new byte[0];

		s = new byte[0];

		SigTime = new byte[0];

		Tmp = new byte[0];

		l = null;

		try 
		{
			result = false;
			//add TSP attributes
			FSigner.setCertStorage(getCertificates());
			if (!FIsAuthenticode) {
				// Certificates are embedded only when the request's certReq flag was true.
				FSigner.setIncludeCertificates(FCertReq);

				if (FTSPInfo.FHashAlgorithm == 32767) {
					//fall back to a default digest
					FSigner.setHashAlgorithm(28929);
				}
				else {
					FSigner.setHashAlgorithm(FTSPInfo.FHashAlgorithm);
				}
				FSigner.setUseUndefSize(false);
				FSigner.setContentType(TByteArrayConst.assign(SBConstants.SB_OID_TSTINFO));
				FSigner.getAuthenticatedAttributes().clear();
				FSigner.getAuthenticatedAttributes().setCount(2);
				FSigner.getAuthenticatedAttributes().setAttribute(0, SBConstants.SB_OID_CONTENT_TYPE.Data);
				// The value is built by hand as tag 6, one length byte and the OID bytes. This
				// short-form length holds only for OID content under 128 bytes.
				FSigner.getAuthenticatedAttributes().getValue(0).add(SBUtils.sbConcatArrays((byte)6, (byte)(SBUtils.constLength(SBConstants.SB_OID_TSTINFO) & 0xff), TByteArrayConst.assign(SBConstants.SB_OID_TSTINFO)));
				FSigner.getAuthenticatedAttributes().setAttribute(1, TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_TIME));
				//UTCTime is used for years 1950 to 2049, GeneralizedTime otherwise
				if ((FTSPInfo.getTime().compareTo(new Date(150, 0, 1)) < 0) && (FTSPInfo.getTime().compareTo(new Date(50, 0, 1)) >= 0)) {
					Tmp = SBUtils.bytesOfString(SBUtils.dateTimeToUTCTime(FTSPInfo.getTime(), false));
					SigTime = SBASN1Tree.formatAttributeValue(23, Tmp);
					byte[][] refTmp = new byte[][] { Tmp };
					SBUtils.releaseArray(refTmp);
					Tmp = refTmp[0];

				}
				else 
				{
					Tmp = SBUtils.bytesOfString(SBUtils.dateTimeToGeneralizedTime(FTSPInfo.getTime()));
					SigTime = SBASN1Tree.formatAttributeValue(24, Tmp);
					byte[][] refTmp = new byte[][] { Tmp };
					SBUtils.releaseArray(refTmp);
					Tmp = refTmp[0];

				}
				FSigner.getAuthenticatedAttributes().getValue(1).add(SigTime);
				s = createTSTInfo();
				//sign
				token = new byte[0];
				// sz starts at 0 so the first sign call reports the required token size.
				TSBInteger.assign(0).fpcDeepCopy(sz);
				R = FSigner.sign(s, token, sz, false);
				//buffer too small: sz now holds the required size
				if (R != 8196) {
					Reply[0] = new byte[0];
				}
				else {
					// The token is sized to the reported length and signed again; 448 trims it to
					// the final size.
					token = (byte[])system.fpc_setlength_dynarr_generic(token, new byte[TSBInteger.assign(sz)], false, true);
					R = FSigner.sign(s, token, sz, false);
					if (R != 0) {
						Reply[0] = new byte[0];
					}
					else {
						token = (byte[])system.fpc_setlength_dynarr_generic(token, new byte[TSBInteger.assign(sz)], false, true);
						//create final structure
						l = new TElByteArrayList();
						try 
						{
							// Status sequence: the server result as an INTEGER and the failure
							// info as a bit string of four big-endian bytes. For example,
							// FailureInfo 0 gives four zero bytes.
							l.add(SBASN1.writeInteger(ServerResult, (byte)2));
							l.add(SBASN1.writeBitString(SBUtils.getByteArrayFromDWordBE(FailureInfo)));
							s = SBASN1.writeListSequence(l);
						} finally 
						{
							Object[] refList = new Object[] { l };
							SBUtils.freeAndNil(refList);
							l = (TElByteArrayList)refList[0];
						}
						// The outer response is the status sequence followed by the signed token.
						l = new TElByteArrayList();
						try 
						{
							l.add(s);
							l.add(token);
							s = SBASN1.writeListSequence(l);
						} finally 
						{
							Object[] refList = new Object[] { l };
							SBUtils.freeAndNil(refList);
							l = (TElByteArrayList)refList[0];
						}
						Reply[0] = SBUtils.cloneArray(s);
						result = true;
					}
				}
			}
			else {
				//create authenticode
				FSigner.setIncludeCertificates(true);
				FSigner.getAuthenticatedAttributes().clear();
				FSigner.getAuthenticatedAttributes().setCount(2);
				FSigner.getAuthenticatedAttributes().setAttribute(0, SBConstants.SB_OID_CONTENT_TYPE.Data);
				FSigner.getAuthenticatedAttributes().getValue(0).add(SBASN1.writeOID(TByteArrayConst.assign(SBConstants.SB_OID_PKCS7_DATA)));
				FSigner.getAuthenticatedAttributes().setAttribute(1, SBConstants.SB_OID_SIGNING_TIME.Data);
				// The signing time is always written as UTCTime here, with no GeneralizedTime
				// fallback.
				FSigner.getAuthenticatedAttributes().getValue(1).add(SBASN1.writeUTCTime(SBUtils.dateTimeToUTCTime(FTSPInfo.getTime(), false)));
				TSBInteger.assign(0).fpcDeepCopy(sz);
				// The first call uses the current Reply[0] and sz 0 to learn the size; the second
				// call at 491 decides success.
				R = FSigner.sign(FAuthenticodeBinary, Reply[0], sz, false);
				Reply[0] = (byte[])system.fpc_setlength_dynarr_generic(Reply[0], new byte[TSBInteger.assign(sz)], false, true);
				R = FSigner.sign(FAuthenticodeBinary, Reply[0], sz, false);
				if (R != 0) {
					Reply[0] = new byte[0];
				}
				else {
					Reply[0] = (byte[])system.fpc_setlength_dynarr_generic(Reply[0], new byte[TSBInteger.assign(sz)], false, true);
				}
				// A non-empty signature is returned base64-encoded with CRLF appended. The result
				// on this branch is true even when Reply[0] ends up empty.
				if (((Reply[0] != null)?Reply[0].length:0) > 0) {
					Reply[0] = SBUtils.bytesOfString(SBEncoding.base64EncodeString(SBUtils.stringOfBytes(Reply[0]), true) + "\r\n");
				}
				result = true;
			}
		} finally 
		{
			// The working buffers are released in the finally, so this cleanup also runs when
			// signing throws.
			byte[][] refToken = new byte[][] { token };
			byte[][] refS = new byte[][] { s };
			byte[][] refSigTime = new byte[][] { SigTime };
			SBUtils.releaseArrays(refToken, refS, refSigTime);
			l = null;
		}
		return result;
	}
	
    /**
     * Only the reference is kept. Destroy drops it without freeing it, so the caller keeps
     * ownership of the storage.
     */
    public final void setCertificates(TElCustomCertStorage Value)
	{
		if (FCertificates != Value)
		{
			FCertificates = Value;
		}
	}
	/**
	 * Stores a copy, so later changes to the caller's array do not alter the policy.
	 */
	public final void setDefaultPolicy(byte[] V)
	{
		FDefaultPolicy = SBUtils.cloneArray(V);
	}
	

	
	public TElCustomTSPServer(TSBBaseObject Owner)
	{
		super();
		// The signer is created without an owner and freed in Destroy.
		FSigner = new TElMessageSigner(null);
		FDefaultPolicy = SBUtils.bytesOfString("");

	}
	

	
	public TElCustomTSPServer()
	{
		super();
		FSigner = new TElMessageSigner(null);
		FDefaultPolicy = SBUtils.bytesOfString("");

	}
	/**
	 * Frees the owned TSP info and signer and releases the byte buffers. The certificate storage
	 * is only dereferenced, not freed.
	 */
	@Override
	public void Destroy()
	{
		Object[] refTSPInfo = new Object[] { FTSPInfo };
		SBUtils.freeAndNil(refTSPInfo);
		FTSPInfo = (TElServerTSPInfo)refTSPInfo[0];
		Object[] refSigner = new Object[] { FSigner };
		SBUtils.freeAndNil(refSigner);
		FSigner = (TElMessageSigner)refSigner[0];
		byte[][] refMessageImprint = new byte[][] { FMessageImprint };
		byte[][] refReqPolicy = new byte[][] { FReqPolicy };
		byte[][] refDefaultPolicy = new byte[][] { FDefaultPolicy };
		byte[][] refAuthenticodeBinary = new byte[][] { FAuthenticodeBinary };
		SBUtils.releaseArrays(refMessageImprint, refReqPolicy, refDefaultPolicy, refAuthenticodeBinary);
		FMessageImprint = refMessageImprint[0];
		FReqPolicy = refReqPolicy[0];
		FDefaultPolicy = refDefaultPolicy[0];
		FAuthenticodeBinary = refAuthenticodeBinary[0];
		FCertificates = null;
		super.Destroy();
	}
	public TElServerTSPInfo getTSPInfo()
	{
		TElServerTSPInfo result = null;
		result = FTSPInfo;
		return result;
	}
	
	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] getDefaultPolicy()
	{
		byte[] result = new byte[0];
		result = FDefaultPolicy;
		return result;
	}
	
	public boolean getIsAuthenticode()
	{
		boolean result = false;
		result = FIsAuthenticode;
		return result;
	}
	
	public TElCustomCertStorage getCertificates()
	{
		TElCustomCertStorage result = null;
		result = FCertificates;
		return result;
	}
	
	public static TElCustomTSPServer create__fpcvirtualclassmethod__(Class<? extends TElCustomTSPServer> c)
	{
		TElCustomTSPServer result = null;
		TElCustomTSPServer o = null;
		o = new TElCustomTSPServer();
		result = o;
		return result;
	}
	/**
	 * Looks up create__fpcvirtualclassmethod__ by name on the given class through a
	 * procedure-variable wrapper and returns what it constructs.
	 */
	public static TElCustomTSPServer create(Class<? extends TElCustomTSPServer> c)
	{
		TElCustomTSPServer result = null;
		
		VirtualClassMethodProcVar v = new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class});
		result = v.invoke();
		return result;
	}
	public static void fpc_init_typed_consts_helper()
    {
        
    }
	private final static class VirtualClassMethodProcVar extends FpcBaseProcVarType
    {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        
        public VirtualClassMethodProcVar(TMethod meth)
        {
            super(meth);
        }
        
        public VirtualClassMethodProcVar()
        {
            super();
        }
        
        public final TElCustomTSPServer invoke()
        {
            TElCustomTSPServer result = null;
            Object[] os = new Object[0];
            // The invocation passes an empty argument array, and the returned object is cast to
            // TElCustomTSPServer.
            result = (TElCustomTSPServer)((FpcBaseProcVarType)this).invokeObjectFunc(os);
            return result;
        }
    }

}
