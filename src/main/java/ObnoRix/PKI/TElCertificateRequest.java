/*
 * Builds, signs, parses and exports certificate requests in the PKCS#10 layout, together with the
 * key pair behind them. generate creates or checks key material and fills both algorithm
 * identifiers. It then encodes the request: writeCertificationRequestInfo first, then sign over
 * those bytes, then the signature algorithm and the BIT STRING. Finally it re-parses its own
 * output through loadFromBuffer, so that FSource, FTBS, FSignature and the parsed fields agree.
 * loadFromBuffer accepts DER or base64, clears all parsed state, and hands the tree to
 * readRequestFromASN, which checks the ASN.1 shape, rebuilds public-only key material and keeps
 * the exact signed bytes for validateSignature. The save and key-export methods share a size-query
 * protocol: a too-small Size is raised to the needed length, and the call is repeated with a
 * buffer of that length.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBMSKeyBlob;
import ObnoRix.Base.SBPEM;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBRC4;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TElCertificateExtensions;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDSAAlgorithmIdentifier;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECAlgorithmIdentifier;
import ObnoRix.Base.TElECDSAAlgorithmIdentifier;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElExtensionReader;
import ObnoRix.Base.TElExtensionWriter;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElGOST2001KeyMaterial;
import ObnoRix.Base.TElGOST3410AlgorithmIdentifier;
import ObnoRix.Base.TElGOST3411WithGOST3410AlgorithmIdentifier;
import ObnoRix.Base.TElGOST94KeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAAlgorithmIdentifier;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAOAEPAlgorithmIdentifier;
import ObnoRix.Base.TElRSAPSSAlgorithmIdentifier;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TPVKHeader;
import ObnoRix.Base.TRC4Context;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import java.io.InputStream;
import java.io.OutputStream;

import org.freepascal.rtl.system;

/**
 * Owns its name, attribute list, extensions, both algorithm identifiers and the key material.
 * Objects returned earlier by getKeyMaterial or by the identifier getters are freed by the next
 * load, generate or key load, and Destroy frees everything.
 */
public class TElCertificateRequest extends TSBBaseObject
{

	/**
	 * Complete encoded request, cut to the length of its outer DER element when loaded.
	 * saveToBuffer and the PEM savers copy exactly these bytes, so they produce nothing until a
	 * load or generate succeeds.
	 */
	byte[] FSource;
	/**
	 * Subject name; writeName may rewrite the string tag of its entries when option flag 4 is set,
	 * so encoding it can change it.
	 */
	TElRelativeDistinguishedName FName = new TElRelativeDistinguishedName();
	/**
	 * Attributes held as an OID plus already-encoded values; on load, an extension-request
	 * attribute stays in this list and is also parsed into FExtensions.
	 */
	TElPKCS7Attributes FAttributes = new TElPKCS7Attributes();
	/**
	 * On load only the first content byte of the encoded INTEGER is kept; on generate it is
	 * written as given.
	 */
	int FVersion;
	/**
	 * Content of the subjectPublicKey BIT STRING with a leading zero unused-bits byte removed. It
	 * is set only by parsing; encoding uses FKeyMaterial instead.
	 */
	byte[] FPublicKey;
	TElAlgorithmIdentifier FSignatureAlgorithmIdentifier;
	TElAlgorithmIdentifier FAlgorithmIdentifier;
	/**
	 * Raw signature bytes without the BIT STRING unused-bits byte, filled by sign while generating
	 * and by readRequestFromASN while loading.
	 */
	byte[] FSignature;
	TElCertificateExtensions FExtensions = new TElCertificateExtensions();
	/**
	 * Holds a private part after generate, setKeyMaterial or a key load; loadFromBuffer on its own
	 * leaves public-only material built by createKeyMaterial.
	 */
	TElPublicKeyMaterial FKeyMaterial = null;
	/**
	 * Exact bytes of the CertificationRequestInfo element as they appear in the parsed buffer.
	 * validateSignature hashes these instead of a re-encoding, so a request whose encoding would
	 * not round-trip can still be checked.
	 */
	byte[] FTBS;
	/**
	 * Bit mask read by setupExtensions (1), addExtensionsAttribute (2) and writeName (4); the
	 * constructor sets it to 4.
	 */
	short FOptions;
	/**
	 * When true, generate signs with the key already held instead of creating one, and requires
	 * that key to have its private part.
	 */
	boolean FPreserveKeyMaterial;

	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Resets every parsed field before a new parse, freeing the algorithm identifiers and the key
	 * material. FOptions and FPreserveKeyMaterial are settings and are left as they are. Because
	 * generate calls loadFromBuffer, which calls this, generate has to clone its private key first
	 * or it would lose it.
	 */
	protected final void clearInfo()
	{
		FName.setCount((int)0);
		FAttributes.setCount((int)0);
		FVersion =  (int)0;
		FPublicKey = new byte[0];
		FSignature = new byte[0];
		if (FAlgorithmIdentifier!=null) 
		{
			Object[] FObject= new Object[] { FAlgorithmIdentifier };
			SBUtils.freeAndNil(FObject);
			FAlgorithmIdentifier = (TElAlgorithmIdentifier)FObject[0];
		}
		if (FSignatureAlgorithmIdentifier!=null) 
		{
			Object[] FObject= new Object[] { FSignatureAlgorithmIdentifier };
			SBUtils.freeAndNil(FObject);
			FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier)FObject[0];
		}
		if (FKeyMaterial!=null) 
		{
			Object[] FObject= new Object[] { FKeyMaterial };
			SBUtils.freeAndNil(FObject);
			FKeyMaterial = (TElPublicKeyMaterial)FObject[0];
		}
		FSource = new byte[0];
		FExtensions.clearExtensions();
	}

	/**
	 * Builds SEQUENCE { info, signatureAlgorithm, BIT STRING signature }. The order of steps is
	 * fixed: sign needs the finished info bytes, and writeSignature reads FSignature, which sign
	 * has just set, so moving writeSignature earlier would write the previous signature.
	 */
	protected final byte[] writeCertificateRequest() {
		byte[] result = new byte[0];
		byte[][] lst = new byte[0][];
		lst = new byte[3][];
		lst[0] = writeCertificationRequestInfo();
		FSignature = sign(lst[0]);
		lst[1] = writeSignatureAlgorithm();
		lst[2] = writeSignature();
		result = SBASN1.writeArraySequence(lst);
		lst = new byte[0][];
		return result;
	}

	/**
	 * Fields go in the CertificationRequestInfo order: version INTEGER, subject name,
	 * SubjectPublicKeyInfo, then the [0] attributes, which readRequestFromASN expects when it
	 * reads the request back.
	 */
	protected final byte[] writeCertificationRequestInfo() {
		byte[] result = new byte[0];
		byte[][] lst = new byte[0][];
		lst = new byte[4][];
		lst[0] = SBASN1.writeInteger(FVersion, (byte)2);
		lst[1] = writeName(FName);
		lst[2] = writeSubjectPublicKeyInfo();
		lst[3] = writeAttributes();
		result = SBASN1.writeArraySequence(lst);
		lst = new byte[0][];
		return result;
	}

	/**
	 * Returns an empty array when there is no signature identifier. Otherwise saveToBuffer is
	 * called once with size 0 so that it reports the needed length; the array is then sized, the
	 * call repeated, and the result trimmed to the length actually written.
	 */
	protected final byte[] writeSignatureAlgorithm() {
		byte[] result = new byte[0];
		int sz = 0;
		if (FSignatureAlgorithmIdentifier != null)
		{
			sz = 0;
			byte[][] resultRef = new byte[][] { result };
			int[] szRef = new int[] { sz };
			FSignatureAlgorithmIdentifier.saveToBuffer(resultRef, szRef);
			result = resultRef[0];
			sz = szRef[0];
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[sz], false, true);
			// A reported size of 0 means there is nothing to write, so the second call is skipped
			// and the zero-length array is returned.
			if (sz > 0)
			{
				byte[][] resultRef2 = new byte[][] { result };
				int[] szRef2 = new int[] { sz };
				FSignatureAlgorithmIdentifier.saveToBuffer(resultRef2, szRef2);
				result = resultRef2[0];
				sz = szRef2[0];
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[sz], false, true);
			}
		}
		else
			result = SBUtils.emptyArray();
		return result;
	}

	protected final byte[] writeSignature() {
		byte[] result = new byte[0];
		result = SBASN1.writeBitString(FSignature);
		return result;
	}

	/**
	 * Encodes Name through a temporary ASN.1 tag. The result stays empty when saveToTag reports
	 * failure, and the tag is freed on every path, including exceptions.
	 */
	protected final byte[] writeName(TElRelativeDistinguishedName Name) {
		byte[] result = new byte[0];
		int I = 0;
		TElASN1ConstrainedTag Tag = null;
		// option flag 4: e-mail RDNs as IA5String (22), all others as PrintableString (19)
		if ((FOptions & 4) != 0)
		{
			// The tags are set on the Name passed in, so FName keeps them after encoding. Example
			// with the default options of 4: a subject with a common name entry and an e-mail
			// entry gets tag 19 on the first and 22 on the second.
			for(I = 0; I<=(Name.getCount() - 1); I++)
			{
				if (!SBUtils.compareContent(Name.getOID(I), TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL)))
					Name.setTag(I, (byte)19);
				else
					Name.setTag(I, (byte)22);
			}
		}
		result = SBUtils.emptyArray();
		Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			// The buffer is filled with the same query-then-fill pattern used for the algorithm
			// identifiers: a first call with size 0 reports the length, and the second writes into
			// an array of that size.
			if (Name.saveToTag(Tag))
			{
				I = 0;
				byte[][] resultRef = new byte[][] { result };
				int[] sizeRef = new int[] { I };
				((TElASN1CustomTag) Tag).saveToBuffer(resultRef, sizeRef);
				result = resultRef[0];
				I = sizeRef[0];
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[I], false, true);
				byte[][] resultRef2 = new byte[][] { result };
				int[] sizeRef2 = new int[] { I };
				((TElASN1CustomTag) Tag).saveToBuffer(resultRef2, sizeRef2);
				result = resultRef2[0];
				I = sizeRef2[0];
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[I], false, true);
			}
		}
		finally
		{
			Object[] FObject= new Object[] { Tag };
			SBUtils.freeAndNil(FObject);
			Tag = (TElASN1ConstrainedTag)FObject[0];
		}
		return result;
	}

	/**
	 * Produces SEQUENCE { algorithm, BIT STRING key } from FAlgorithmIdentifier and FKeyMaterial,
	 * or an empty array when there is no algorithm identifier. Callers must set FKeyMaterial
	 * whenever FAlgorithmIdentifier is set, because savePublic is called on it directly.
	 */
	protected final byte[] writeSubjectPublicKeyInfo() {
		TSBInteger Size = new TSBInteger();
		byte[] result = new byte[0];
		byte[][] lst = new byte[0][];
		byte[] KeyBlob = new byte[0];
		byte[] Algorithm = new byte[0];

		if (FAlgorithmIdentifier != null)
		{
			try
			{
				// Uses the same raw public key mode that createKeyMaterial sets when reading, so
				// the bytes written here are in the form a later load reads back.
				if (FKeyMaterial instanceof TElRSAKeyMaterial)
					((TElRSAKeyMaterial)FKeyMaterial).setRawPublicKey(true);
				// savePublic runs twice: with Size 0 to learn the length, then into an array of
				// that size. The array is trimmed after each call in case fewer bytes were
				// written.
				TSBInteger.assign(0).fpcDeepCopy(Size);
				FKeyMaterial.savePublic(
	      	KeyBlob, 0,
	      	Size);
				KeyBlob = (byte[]) system.fpc_setlength_dynarr_generic(KeyBlob, new byte[TSBInteger.assign(Size)], false, true);
				FKeyMaterial.savePublic(
	      	KeyBlob, 0,
	      	Size);
				KeyBlob = (byte[]) system.fpc_setlength_dynarr_generic(KeyBlob, new byte[TSBInteger.assign(Size)], false, true);
				// The BIT STRING encoding adds the unused-bits byte that readRequestFromASN strips
				// when the request is read back.
				KeyBlob = SBASN1.writeBitString(KeyBlob);
				TSBInteger.assign(0).fpcDeepCopy(Size);
				byte[][] algorithmRef = new byte[][] { Algorithm };
				int[] sizeRef = new int[] { Size.value };
				// Same two-call size query as for the key blob, now for the algorithm identifier
				// encoding.
				FAlgorithmIdentifier.saveToBuffer(algorithmRef, sizeRef);
				Algorithm = algorithmRef[0];
				Size.value = sizeRef[0];
				Algorithm = (byte[]) system.fpc_setlength_dynarr_generic(Algorithm, new byte[TSBInteger.assign(Size)], false, true);
				byte[][] algorithmRef2 = new byte[][] { Algorithm };
				int[] sizeRef2 = new int[] { Size.value };
				FAlgorithmIdentifier.saveToBuffer(algorithmRef2, sizeRef2);
				Algorithm = algorithmRef2[0];
				Size.value = sizeRef2[0];
				Algorithm = (byte[]) system.fpc_setlength_dynarr_generic(Algorithm, new byte[TSBInteger.assign(Size)], false, true);
				lst = new byte[2][];
				lst[0] = Algorithm;
				lst[1] = KeyBlob;
				result = SBASN1.writeArraySequence(lst);
			}
			finally
			{
				// The intermediate key and algorithm arrays are released whether or not the
				// encoding succeeded.
				byte[][] keyBlobRef = new byte[][] { KeyBlob };
				byte[][] algorithmRef = new byte[][] { Algorithm };
				SBUtils.releaseArrays(keyBlobRef, algorithmRef);
				KeyBlob = keyBlobRef[0];
				Algorithm = algorithmRef[0];
				lst = new byte[0][];
			}
		}
		else
			result = SBUtils.emptyArray();
		return result;
	}

	/**
	 * Encodes FAttributes as a context [0] element holding one SEQUENCE { OID, SET of values } per
	 * attribute, with each value inserted as already-encoded bytes. The frame carries the lists
	 * and the request so that addExtensionsAttribute can reuse TmpLst and fill Lst. writeA0 is
	 * still called with an empty list when there are no attributes and no extensions.
	 */
	protected final byte[] writeAttributes()
	{
		SBPKCS10_fpcNestedvarsClosure9 frame = new SBPKCS10_fpcNestedvarsClosure9();
		byte[] result = new byte[0];
		frame.savedLst = new byte[0][];
		frame.savedTmpLst = new byte[0][];
		frame.savedSetLst = new byte[0][];
		int I = 0;
		int J = 0;
		frame.request = this;
		try
		{
			frame.Lst = new byte[frame.request.FAttributes.getCount()][];
			frame.SetLst = new byte[1][];
			frame.TmpLst = new byte[2][];
			// Example: an attribute with two values gives TmpLst = { OID, SET { v1, v2 } }, and
			// Lst[I] is the SEQUENCE of that. TmpLst is overwritten on every pass, which is why
			// each SEQUENCE is written before moving on to the next attribute.
			for(I = 0; I<=(frame.request.FAttributes.getCount() - 1); I++)
			{
				frame.TmpLst[0] = SBASN1.writeOID(frame.request.FAttributes.getAttribute(I));
				frame.SetLst = new byte[frame.request.FAttributes.getValue(I).getCount()][];
				for(J = 0; J<=(frame.request.FAttributes.getValue(I).getCount() - 1); J++)
					frame.SetLst[J] = frame.request.FAttributes.getValue(I).getItem(J);
				frame.TmpLst[1] = SBASN1.writeSet(frame.SetLst);
				frame.Lst[I] = SBASN1.writeArraySequence(frame.TmpLst);
			}
			// The extensions attribute is added only when some extension is flagged as included or
			// other extensions exist; setupExtensions sets such a flag when option flag 1 is on.
			// Lst grows by exactly one slot, and addExtensionsAttribute writes into that last
			// slot.
			if ((frame.request.FExtensions.getIncluded() != 0) || (frame.request.FExtensions.getOtherCount() > 0))
			{
				frame.Lst = (byte[][]) system.fpc_setlength_dynarr_generic(frame.Lst, new byte[((frame.Lst != null) ? frame.Lst.length : 0) + 1][], false, true);
				addExtensionsAttribute(frame);
			}
			result = SBASN1.writeA0(frame.Lst);
		}
		finally
		{
			// The lists are replaced with empty arrays on every exit, including after an exception
			// from an attribute value.
			frame.Lst = new byte[0][];
			frame.TmpLst = new byte[0][];
			frame.SetLst = new byte[0][];
		}
		return result;
	}

	/**
	 * Fills the last slot of frame.Lst, which the caller has just grown by one. It reuses TmpLst
	 * from that frame and gives it a new one-element SetLst.
	 */
	public static final void addExtensionsAttribute(SBPKCS10_fpcNestedvarsClosure9 frame)
	{
		TElExtensionWriter Writer = null;
		Writer = new TElExtensionWriter(frame.request.FExtensions, false);
		try
		{
			// option flag 2 selects the Microsoft extension-request OID
			if ((frame.request.getOptions() & 2) != 2)
				frame.TmpLst[0] = SBASN1.writeOID(TByteArrayConst.assign(SBConstants.SB_OID_CERT_EXTENSIONS));
			else
				frame.TmpLst[0] = SBASN1.writeOID(TByteArrayConst.assign(SBConstants.SB_OID_CERT_EXTENSIONS_MS));
			// A new one-element SetLst is allocated, so no values from the attribute loop remain.
			frame.SetLst = new byte[1][];
			frame.SetLst[0] = Writer.writeExtensions();
			frame.TmpLst[1] = SBASN1.writeSet(frame.SetLst);
			// The last index is taken from the current length, which is the right slot only
			// because writeAttributes grew Lst by exactly one just before the call.
			frame.Lst[((frame.Lst != null) ? frame.Lst.length : 0) - 1] = SBASN1.writeArraySequence(frame.TmpLst);
		}
		finally
		{
			Object[] FObject= new Object[] { Writer };
			SBUtils.freeAndNil(FObject);
			Writer = (TElExtensionWriter)FObject[0];
		}
	}

	/**
	 * Signs data, the encoded request info, and returns the raw signature. It throws
	 * EElCertificateRequestError when the identifier or the key is missing, when the identifier is
	 * not a signature algorithm, or when the factory has no crypto object for its code.
	 */
	protected final byte[] sign(byte[] data) {
		byte[] result = new byte[0];
		TElPublicKeyCrypto Crypto = null;
		TElPublicKeyCryptoFactory Factory = null;
		int SigSize = 0;
		if ((FSignatureAlgorithmIdentifier == null) || (FKeyMaterial == null))
			throw new EElCertificateRequestError("Private key is not available");
		if (!FSignatureAlgorithmIdentifier.getIsSignatureAlgorithm())
			throw new EElCertificateRequestError("Invalid signature algorithm");
		// The factory is needed only to create the crypto object, so it is freed right away, even
		// when createInstance throws.
		Factory = new TElPublicKeyCryptoFactory(null);
		try
		{
			Crypto = Factory.createInstance(FSignatureAlgorithmIdentifier.getAlgorithm());
		}
		finally
		{
			Object[] FObject= new Object[] { Factory };
			SBUtils.freeAndNil(FObject);
			Factory = (TElPublicKeyCryptoFactory)FObject[0];
		}

		if (Crypto == null)
			throw new EElCertificateRequestError("Invalid public key algorithm");
		try
		{
			Crypto.setKeyMaterial(FKeyMaterial);
			// InputIsHash false makes the crypto object hash data itself with the signature's hash
			// algorithm. validateSignature instead computes the digest first and sets InputIsHash
			// true; both paths must agree on the hash and on the RSA prefix setting.
			Crypto.setInputIsHash(false);
			Crypto.setHashAlgorithm(FSignatureAlgorithmIdentifier.getSignatureHashAlgorithm());
			if (FSignatureAlgorithmIdentifier instanceof TElRSAAlgorithmIdentifier)
				((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(true);
			SigSize = 0;
			// The first call with capacity 0 yields the signature length; the second writes into
			// an array of that size, which is then trimmed to the length returned.
			SigSize = Crypto.signDetached(data, 0, (data != null) ? data.length : 0,
      result, 0, SigSize);
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[SigSize], false, true);
			SigSize = Crypto.signDetached(data, 0, (data != null) ? data.length : 0,
      result, 0, SigSize);
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[SigSize], false, true);
		}
		finally
		{
			Object[] FObject= new Object[] { Crypto };
			SBUtils.freeAndNil(FObject);
			Crypto = (TElPublicKeyCrypto)FObject[0];
		}
		return result;
	}

	/**
	 * Parses every attribute whose OID matches either extension-request OID into FExtensions
	 * through TElExtensionReader. Only the first value of such an attribute is read. An attribute
	 * with no values throws, while elements of unexpected types are skipped without error.
	 */
	protected final void processAttributes() {
		int I = 0;
		byte[] Data = new byte[0];
		byte[] OID = new byte[0];
		byte[] Value = new byte[0];
		int J = 0;
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag Sequence = null;
		TElASN1ConstrainedTag ExtSequence = null;
		int Index = 0;
		boolean Critical = false;
		TElExtensionReader Reader = null;
		for(I = 0; I<=(FAttributes.getCount() - 1); I++)
		{
			if (SBUtils.compareContent(FAttributes.getAttribute(I), TByteArrayConst.assign(SBConstants.SB_OID_CERT_EXTENSIONS)) || SBUtils.compareContent(FAttributes.getAttribute(I), TByteArrayConst.assign(SBConstants.SB_OID_CERT_EXTENSIONS_MS)))
			{
				Tag = TElASN1ConstrainedTag.createInstance();
				Reader = new TElExtensionReader(FExtensions, false);
				try
				{
					if (FAttributes.getValue(I).getCount() == 0)
						throw new EElCertificateRequestError("Invalid PKCS10 data");
					Data = FAttributes.getValue(I).getItem(0);
					// 48 = constructed SEQUENCE, 6 = OBJECT IDENTIFIER, 1 = BOOLEAN, 4 = OCTET STRING
					if (((TElASN1CustomTag) Tag).loadFromBuffer(Data))
						if ((Tag.getCount() == 1) && Tag.getField(0).checkType((byte)48, true))
						{
							Sequence = (TElASN1ConstrainedTag) Tag.getField(0);
							for(J = 0; J<=(Sequence.getCount() - 1); J++)
								if (Sequence.getField(J).checkType((byte)48, true))
								{
									ExtSequence = (TElASN1ConstrainedTag) Sequence.getField(J);
									Index = 0;
									// A moving Index makes the BOOLEAN optional. For { OID, OCTET
									// STRING }, Index goes from 0 to 1 and Critical stays false;
									// for { OID, BOOLEAN, OCTET STRING }, it reaches 2 before the
									// value is read.
									if (ExtSequence.getCount() > Index)
										if (ExtSequence.getField(Index).checkType((byte)6, false))
										{
											OID = ((TElASN1SimpleTag) ExtSequence.getField(Index)).getContent();
											Index++;
											if ((ExtSequence.getCount() > Index) && ExtSequence.getField(Index).checkType((byte)1, false))
											{
												byte[] content = ((TElASN1SimpleTag) ExtSequence.getField(Index)).getContent();
												// Only a single 0xFF byte counts as critical. Other
												// BOOLEAN content, such as a single 0x01 byte or an
												// empty value, is read as not critical.
												if ((((content != null) ? content.length : 0) == 1) && (content[0] == (byte)0xFF))
													Critical = true;
												else
													Critical = false;
												Index++;
											}
											else
												Critical = false;
											// An extension with no OCTET STRING at the expected
											// index is dropped and never reaches the reader.
											if ((ExtSequence.getCount() > Index) && ExtSequence.getField(Index).checkType((byte)4, false))
											{
												Value = ((TElASN1SimpleTag) ExtSequence.getField(Index)).getContent();
												Reader.parseExtension(OID, Critical, Value);
											}
										}
								}
						}
				}
				finally
				{
					// The tag and the reader are freed for each matching attribute and created
					// anew for the next match, so a second extension attribute is read into the
					// same FExtensions.
					Object[] FObject= new Object[] { Tag };
					SBUtils.freeAndNil(FObject);
					Tag = (TElASN1ConstrainedTag)FObject[0];
					FObject= new Object[] { Reader };
					SBUtils.freeAndNil(FObject);
					Reader = (TElExtensionReader)FObject[0];
				}
			}
		}
	}

	/**
	 * Chooses the key material class from the identifier's class, or from codes 23 and 24 for the
	 * two GOST types, which are the codes generate maps to those classes. It then loads the
	 * parameters and the public key. For any other algorithm it returns null and the request holds
	 * no key material. KeyAlgorithm must not be null, since getAlgorithm may be called on it.
	 */
	protected final TElPublicKeyMaterial createKeyMaterial(byte[] KeyBlob, TElAlgorithmIdentifier KeyAlgorithm) 
	{
		TElPublicKeyMaterial result = null;
		result = null;
		if (((KeyAlgorithm instanceof TElRSAAlgorithmIdentifier) || ((Object) KeyAlgorithm instanceof TElRSAPSSAlgorithmIdentifier)) || (KeyAlgorithm instanceof TElRSAOAEPAlgorithmIdentifier))
			result = new TElRSAKeyMaterial();
		else if (KeyAlgorithm instanceof TElDSAAlgorithmIdentifier)
			result = new TElDSAKeyMaterial();
		else if (KeyAlgorithm instanceof TElECAlgorithmIdentifier)
			result = new TElECKeyMaterial();
		else if (KeyAlgorithm.getAlgorithm() == 23)
			result = new TElGOST94KeyMaterial();
		else if (KeyAlgorithm.getAlgorithm() == 24)
			result = new TElGOST2001KeyMaterial();
		if (result != null)
		{
			if (result instanceof TElRSAKeyMaterial)
				((TElRSAKeyMaterial)result).setRawPublicKey(true);
			result.loadParameters(KeyAlgorithm);
			// The whole KeyBlob is handed to loadPublic; a null blob is passed with length 0.
			result.loadPublic(KeyBlob, 0, (KeyBlob != null) ? KeyBlob.length : 0);
		}
		return result;
	}

	/**
	 * When option flag 1 is on and key material exists, hashes the public key and stores the
	 * digest as the subject key identifier, so the extension is part of the request written next.
	 */
	protected final void setupExtensions()
	{
		TSBInteger Size = new TSBInteger();
		byte[] PubKeyBuf = new byte[0];
		byte[] KeyIdentifier = new byte[0];
		TElHashFunction HashFunc = null;
		try
		{
			// option flag 1: derive a subject key identifier from the public key
			if ((FOptions & 1) == 1)
			{
				// The instanceof test also rejects a null FKeyMaterial, so without a key nothing
				// changes.
				if (FKeyMaterial instanceof TElPublicKeyMaterial)
				{
					// ORing 2 into the Included mask makes the mask nonzero, which makes
					// writeAttributes emit the extensions attribute.
					FExtensions.setIncluded(FExtensions.getIncluded() | 2);
					TSBInteger.assign(0).fpcDeepCopy(Size);
					FKeyMaterial.savePublic(
	        	PubKeyBuf, 0,
	        	Size);
					PubKeyBuf = (byte[]) system.fpc_setlength_dynarr_generic(PubKeyBuf, new byte[TSBInteger.assign(Size)], false, true);
					FKeyMaterial.savePublic(
	        	PubKeyBuf, 0,
	        	Size);
					// The digest is taken over the whole savePublic output, using the hash
					// algorithm fixed by the constant passed here; the hash object is freed even
					// if update throws.
					HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
					try
					{
						HashFunc.update(PubKeyBuf, 0, TSBInteger.assign(Size));
						KeyIdentifier = HashFunc.finish();
					}
					finally
					{
						Object[] FObject= new Object[] { HashFunc };
						SBUtils.freeAndNil(FObject);
						HashFunc = (TElHashFunction)FObject[0];
					}
					FExtensions.getSubjectKeyIdentifier().setKeyIdentifier(KeyIdentifier);
				}
			}
		}
		finally
		{
			// Local buffers are cleared on every exit, including when savePublic throws.
			PubKeyBuf = new byte[0];
			KeyIdentifier = new byte[0];
		}
	}

	/**
	 * After new key material is loaded, rebuilds the public key identifier from the key's class
	 * and frees the signature identifier. RSA, DSA and EC keys get a fresh identifier. For any
	 * other key class both identifiers stay null, and the getters report 65535, until generate
	 * sets them.
	 */
	protected final void adjustAlgorithmValues() {
		if (FKeyMaterial != null)
		{
			if (FAlgorithmIdentifier != null)
			{
				Object[] FObject= new Object[] { FAlgorithmIdentifier };
				SBUtils.freeAndNil(FObject);
				FAlgorithmIdentifier = (TElAlgorithmIdentifier)FObject[0];
			}
			if (FSignatureAlgorithmIdentifier != null)
			{
				Object[] FObject= new Object[] { FSignatureAlgorithmIdentifier };
				SBUtils.freeAndNil(FObject);
				FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier)FObject[0];
			}
			if (FKeyMaterial instanceof TElRSAKeyMaterial)
				FAlgorithmIdentifier = new TElRSAAlgorithmIdentifier();
			else if (FKeyMaterial instanceof TElDSAKeyMaterial)
				FAlgorithmIdentifier = new TElDSAAlgorithmIdentifier();
			else if (FKeyMaterial instanceof TElECKeyMaterial)
				FAlgorithmIdentifier = new TElECAlgorithmIdentifier();
			// Copies the key's parameters into the fresh identifier, so writeSubjectPublicKeyInfo
			// encodes them.
			if (FAlgorithmIdentifier != null)
				FKeyMaterial.saveParameters(FAlgorithmIdentifier);
		}
	}

	/**
	 * Picks the signature code for DSA from the key size. Bits 0 keeps SignatureAlgorithm; up to
	 * 1024, including negative values, gives 5; 1025 to 3072 gives 35; above 3072 keeps
	 * SignatureAlgorithm. Example: 2048 passes the 1024 test but fails the 2048 test, so it takes
	 * the middle else and yields 35.
	 */
	protected final int adjustDSASignatureAlgorithm(int Bits, int SignatureAlgorithm)  
	{
		int result = 0;
		if (Bits!=0) {
			if (Bits > 1024) if (Bits > 2048) if (Bits > 3072) result = SignatureAlgorithm;
			else result = 35;
			else result = 35;
			else result = 5;
		}
		else result = SignatureAlgorithm;
		return result; 
	}

	/**
	 * Returns 0 when no key material is held; otherwise the bit size the key material reports.
	 */
	public final  int getPublicKeySize()  
	{
		int result = 0;
		if (FKeyMaterial == null) result = 0;
		else result = FKeyMaterial.getBits();
		return result; 
	}

	/**
	 * Returns 65535 when there is no signature identifier, for instance before any load or after a
	 * key load frees it.
	 */
	public final  int getSignatureAlgorithm()  
	{
		int result = 0;
		if (FSignatureAlgorithmIdentifier == null) result = 65535;
		else result = FSignatureAlgorithmIdentifier.getAlgorithm();
		return result; 
	}

	/**
	 * Returns 65535 when there is no public key identifier; saveKeyToBufferPVK selects its blob
	 * type from this value.
	 */
	public final  int getPublicKeyAlgorithm()  
	{
		int result = 0;
		if (FAlgorithmIdentifier == null) result = 65535;
		else result = FAlgorithmIdentifier.getAlgorithm();
		return result; 
	}

	/**
	 * The defaults set here make writeName apply its e-mail/printable tagging unless setOptions
	 * clears flag 4, and make generate create a new key unless preservation is turned on.
	 */
	public TElCertificateRequest(TSBBaseObject Owner)  
	{
		super();
		FSignatureAlgorithmIdentifier=null;
		FAlgorithmIdentifier=null;
		FOptions = 4;
		FPreserveKeyMaterial = false;
	}

	public TElCertificateRequest()
	{
		this(null);
	}

	/**
	 * Frees every owned object and releases the byte arrays before the base destroy. The request
	 * must not be used afterwards, since the name, attributes and extensions objects are gone.
	 */
	@Override
	public  void Destroy() 
	{
		if (FKeyMaterial!=null) 
		{
			Object[] FObject= new Object[] { FKeyMaterial };
			SBUtils.freeAndNil(FObject);
			FKeyMaterial = (TElPublicKeyMaterial)FObject[0];
		}
		if (FSignatureAlgorithmIdentifier!=null) 
		{
			Object[] FObject= new Object[] { FSignatureAlgorithmIdentifier };
			SBUtils.freeAndNil(FObject);
			FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier)FObject[0];
		}
		if (FAlgorithmIdentifier!=null) 
		{
			Object[] FObject= new Object[] { FAlgorithmIdentifier };
			SBUtils.freeAndNil(FObject);
			FAlgorithmIdentifier = (TElAlgorithmIdentifier)FObject[0];
		}
			
		Object[] FObject= new Object[] { FExtensions };
		SBUtils.freeAndNil(FObject);
		FExtensions = (TElCertificateExtensions)FObject[0];
		FObject= new Object[] { FName };
		SBUtils.freeAndNil(FObject);
		FName = (TElRelativeDistinguishedName)FObject[0];
		FObject= new Object[] { FAttributes };
		SBUtils.freeAndNil(FObject);
		FAttributes = (TElPKCS7Attributes)FObject[0];
		byte[][] sourceRef = new byte[][] { FSource };
		byte[][] publicKeyRef = new byte[][] { FPublicKey };
		byte[][] signatureRef = new byte[][] { FSignature };
		byte[][] tbsRef = new byte[][] { FTBS };
		SBUtils.releaseArrays(sourceRef, publicKeyRef, signatureRef, tbsRef);
		FSource = sourceRef[0];
		FPublicKey = publicKeyRef[0];
		FSignature = signatureRef[0];
		FTBS = tbsRef[0];
		super.Destroy();
	}

	/**
	 * Opens the file with mode 66 and delegates to the TElStream overload. An exception the
	 * default handler does not rethrow leaves the result at 0.
	 */
	public static  int detectCertReqFileFormat(Class<? extends TElCertificateRequest> requestClass, String FileName) 
	{
		int result = 0;
		TElFileStream Stream = null;
		result = 0;
		try
		{
			Stream = new TElFileStream(FileName, (int)66);
			try
			{
				result = detectCertReqFileFormat(requestClass, Stream);
			}
			finally
			{
				Object[] FObject= new Object[] { Stream };
				SBUtils.freeAndNil(FObject);
				Stream = (TElFileStream)FObject[0];
			}
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e)) throw e;
		
		}

		return result;
	}

	public static  int detectCertReqFileFormat(Class<? extends TElCertificateRequest> requestClass, TElStream Stream) 
	{
		int result = 0;
		TElMemoryStream TmpStream = null;
		int SavePos = 0;
		TElCertificateRequest Req = null;
		// 0 = unknown, 1 = DER, 2 = PEM
		result = 0;
		TmpStream = new TElMemoryStream();
		try
		{
			// The rest of the stream is copied into memory and the original position restored, so
			// the caller's stream is left where it was and each attempt can rewind the copy.
			SavePos = (int)Stream.getPosition();
			long position = Stream.getPosition();
			SBStreams.copyStream(Stream, TmpStream, Stream.getLength() - position);
			TmpStream.setPosition(0);
			Stream.setPosition(SavePos);
			// The probe request is used only to see whether parsing succeeds; it is freed on every
			// path and its contents are never returned.
			Req = new TElCertificateRequest(null);
			try
			{
				try
				{
					// DER is tried first. On failure the copy is rewound to 0 and PEM is tried,
					// and the result stays 0 when both fail without a rethrown exception.
					Req.loadFromStream(TmpStream, 0);
					result = 1;
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e)) throw e;
				
					TmpStream.setPosition(0);
					try
					{
						Req.loadFromStreamPEM(TmpStream, 0);
						result = 2;
					}
					catch (Exception e1)
					{
						if (SBUtils.defaultExceptionHandler(e1)) throw e1;
					
						result = 0;
					}

				}

			}
			finally
			{
				Object[] FObject= new Object[] { Req };
				SBUtils.freeAndNil(FObject);
				Req = (TElCertificateRequest)FObject[0];
			}

		}
		finally
		{
			Object[] FObject= new Object[] { TmpStream };
			SBUtils.freeAndNil(FObject);
			TmpStream = (TElMemoryStream)FObject[0];
		}

		return result;
	}

	/**
	 * Same DER-then-PEM probe as the TElStream overload, run on a buffer read from the
	 * InputStream, so each attempt reads the same bytes without any rewind.
	 */
	public static  int detectCertReqFileFormat(Class<? extends TElCertificateRequest> requestClass, InputStream Stream) 
	{
		byte[] Tmp = new byte[0];
		int result = 0;
		TElCertificateRequest Req = null;
		result = 0;
		try
		{
			Tmp = SBUtils.streamToBuffer(Stream, 0);
			Req = new TElCertificateRequest(null);
			try
			{
				try
				{
					Req.loadFromBuffer(Tmp);
					result = 1;
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e)) throw e;
				
					try
					{
						Req.loadFromBufferPEM(Tmp);
						result = 2;
					}
					catch (Exception e1)
					{
						if (SBUtils.defaultExceptionHandler(e1)) throw e1;
					
						result = 0;
					}

				}

			}
			finally
			{
				Object[] FObject= new Object[] { Req };
				SBUtils.freeAndNil(FObject);
				Req = (TElCertificateRequest)FObject[0];
			}

		}
		finally
		{
			Tmp = new byte[0];
		}

		return result;
	}

	/**
	 * Accepts the request as base64 text, wide or plain, or as raw DER. The license check comes
	 * first. clearInfo then runs before the ASN.1 parse, so a failed parse leaves the object
	 * cleared rather than holding the previous request.
	 */
	public final void loadFromBuffer( 
    byte[] Buffer) 
	{
		SBPKCS10_fpcNestedvarsClosure28 frame = new SBPKCS10_fpcNestedvarsClosure28();
		byte[] TmpBuf = new byte[0];
		int TmpBufSize = 0;
		TElASN1ConstrainedTag ReqRoot = null;
		int ReqLen = 0;
		frame.request = this;
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded((int)1))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		try
		{
			if (SBPEM.isBase64UnicodeSequence(Buffer, 0, (Buffer != null) ? Buffer.length : 0))
			{
				// The decode buffer is sized to the input length, which is enough because base64
				// output is shorter than its text; TmpBufSize then holds the decoded length.
				TmpBufSize = (Buffer != null) ? Buffer.length : 0;
				TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[TmpBufSize], false, true);
				byte[][] tmpBufRef = new byte[][] { TmpBuf };
				int[] tmpBufSizeRef = new int[] { TmpBufSize };
				SBEncoding.base64UnicodeDecode(Buffer, tmpBufRef, tmpBufSizeRef);
				TmpBuf = tmpBufRef[0];
				TmpBufSize = tmpBufSizeRef[0];
			}
			else if (SBPEM.isBase64Sequence(Buffer, 0, (Buffer != null) ? Buffer.length : 0))
			{
				TmpBufSize = (Buffer != null) ? Buffer.length : 0;
				TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[TmpBufSize], false, true);
				byte[][] tmpBufRef = new byte[][] { TmpBuf };
				int[] tmpBufSizeRef = new int[] { TmpBufSize };
				SBEncoding.base64Decode(Buffer, tmpBufRef, tmpBufSizeRef);
				TmpBuf = tmpBufRef[0];
				TmpBufSize = tmpBufSizeRef[0];
			}
			else
			{
				TmpBuf = SBUtils.cloneArray(Buffer);
				TmpBufSize = (Buffer != null) ? Buffer.length : 0;
			}
			frame.request.clearInfo();
			ReqRoot = TElASN1ConstrainedTag.createInstance();
			try
			{
				// Only the first top-level element is parsed, and ReqLen is its encoded length.
				// Example: a 700-byte DER request followed by two newline bytes gives ReqLen 700,
				// and FSource keeps only those 700 bytes.
				ReqLen = ReqRoot.loadFromBufferSingle(TmpBuf, 0, TmpBufSize);
				if (ReqLen <= 0)
					raiseInvalidFormatException(frame);
				else if ((ReqRoot.getCount() != 1) || !ReqRoot.getField(0).checkType((byte)48, true))
					raiseInvalidFormatException(frame);
				else
					readRequestFromASN(frame, (TElASN1ConstrainedTag) ReqRoot.getField(0), TmpBuf);
			}
			finally
			{
				Object[] FObject= new Object[] { ReqRoot };
				SBUtils.freeAndNil(FObject);
				ReqRoot = (TElASN1ConstrainedTag)FObject[0];
			}

			// FSource is set only after parsing succeeds; TmpBuf is released on every exit.
			frame.request.FSource = SBUtils.cloneArray(TmpBuf, 0, ReqLen);
		}
		finally
		{
			byte[][] tmpBufRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpBufRef);
			TmpBuf = tmpBufRef[0];
		}

	}

	/**
	 * Always throws, and callers rely on that: code after each call assumes the check passed.
	 */
	public static final void raiseInvalidFormatException(SBPKCS10_fpcNestedvarsClosure28 frame)
	{
		throw new EElCertificateRequestError("Invalid PKCS10 data");
	}

	/**
	 * Checks the shape SEQUENCE { info, algorithm, BIT STRING } and fills the request fields from
	 * it. Each failed check throws through raiseInvalidFormatException, so the later casts only
	 * run on elements whose types were verified.
	 */
	public static final void readRequestFromASN(SBPKCS10_fpcNestedvarsClosure28 frame, TElASN1ConstrainedTag Root, byte[] BinaryBuf) 
	{
		byte[] Buf = new byte[0];
		TElASN1ConstrainedTag Seq = null;
		TElASN1ConstrainedTag Spki = null;
		// 48 = constructed SEQUENCE, 2 = INTEGER, 3 = BIT STRING, 0xA0 = constructed [0]
		if (!((TElASN1CustomTag) Root).checkType((byte)48, true) || (Root.getCount() != 3))
			raiseInvalidFormatException(frame);
		try
		{
			if (!Root.getField(0).checkType((byte)48, true))
				raiseInvalidFormatException(frame);
			Seq = (TElASN1ConstrainedTag) Root.getField(0);
			if ((Seq.getCount() < 3) || (!Seq.getField(0).checkType((byte)2, false) || !Seq.getField(1).checkType((byte)48, true)) || !Seq.getField(2).checkType((byte)48, true))
				raiseInvalidFormatException(frame);
			// The info must have 3 or 4 fields, and a fourth must be the [0] attributes element; 5
			// or more is rejected.
			if (((Seq.getCount() == 4) && !Seq.getField(3).checkType((byte)0xA0, true)) || (Seq.getCount() > 4))
				raiseInvalidFormatException(frame);
			Buf = ((TElASN1SimpleTag) Seq.getField(0)).getContent();
			// Version example: content {0x00} gives 0, and an empty INTEGER also gives 0. For
			// multi-byte content only the first byte is kept.
			if ((Buf != null ? Buf.length : 0) <= 0)
				frame.request.FVersion = 0;
			else
				frame.request.FVersion = (int)((int) Buf[0] & 0xFF);
			frame.request.FName.loadFromTag((TElASN1ConstrainedTag) Seq.getField(1), false);
			Spki = (TElASN1ConstrainedTag) Seq.getField(2);
			if (Spki.getCount() != 2)
				raiseInvalidFormatException(frame);
			if (!Spki.getField(0).checkType((byte)48, true))
				raiseInvalidFormatException(frame);
			if (!Spki.getField(1).checkType((byte)3, false))
				raiseInvalidFormatException(frame);
			Buf = ((TElASN1SimpleTag) Spki.getField(1)).getContent();
			// A leading 0 is the BIT STRING unused-bits count and is removed, for example {0x00,
			// 0x30, …} becomes {0x30, …}. A nonzero first byte is kept as part of the key.
			if (((Buf != null ? Buf.length : 0) > 0) && ((int)((int) Buf[0] & 0xFF) == 0))
				Buf = SBUtils.cloneArray(Buf, 1, ((Buf != null ? Buf.length : 0) - 1));
			if (frame.request.FAlgorithmIdentifier != null)
			{
				Object[] FObject= new Object[] { frame.request.FAlgorithmIdentifier };
				SBUtils.freeAndNil(FObject);
				frame.request.FAlgorithmIdentifier = (TElAlgorithmIdentifier)FObject[0];
			}
			frame.request.FAlgorithmIdentifier = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, (TElASN1ConstrainedTag) Spki.getField(0));
			if (frame.request.FKeyMaterial != null)
			{
				Object[] FObject= new Object[] { frame.request.FKeyMaterial };
				SBUtils.freeAndNil(FObject);
				frame.request.FKeyMaterial = (TElPublicKeyMaterial)FObject[0];
			}
			// The key material built here is public-only; generate afterwards swaps its private
			// clone back in.
			frame.request.FKeyMaterial = frame.request.createKeyMaterial(Buf, frame.request.FAlgorithmIdentifier);
			frame.request.FPublicKey = SBUtils.cloneArray(Buf);
			if (Seq.getCount() == 4)
			{
				// The [0] element fills FAttributes first, then processAttributes takes the
				// extensions out of that list.
				SBPKCS7Utils.processAttributes(Seq.getField(3), frame.request.FAttributes);
				frame.request.processAttributes();
			}
			// FTBS is cut from BinaryBuf by the info element's offset and size, so it holds the
			// exact signed bytes. This needs BinaryBuf to be the same buffer the tag tree was
			// parsed from.
			frame.request.FTBS = (byte[]) system.fpc_setlength_dynarr_generic(frame.request.FTBS, new byte[(int)Root.getField(0).getTagSize()], false, true);
			SBUtils.sbMove(BinaryBuf, (int)Root.getField(0).getTagOffset(), frame.request.FTBS, 0, (frame.request.FTBS != null) ? frame.request.FTBS.length : 0);
			if (!Root.getField(1).checkType((byte)48, true))
				raiseInvalidFormatException(frame);
			if (frame.request.FSignatureAlgorithmIdentifier != null)
			{
				Object[] FObject= new Object[] { frame.request.FSignatureAlgorithmIdentifier };
				SBUtils.freeAndNil(FObject);
				frame.request.FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier)FObject[0];
			}
			frame.request.FSignatureAlgorithmIdentifier = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, (TElASN1ConstrainedTag) Root.getField(1));
			if (!Root.getField(2).checkType((byte)3, false))
				raiseInvalidFormatException(frame);
			// The same leading-zero rule as for the public key applies to the signature bits.
			Buf = ((TElASN1SimpleTag) Root.getField(2)).getContent();
			if (((Buf != null ? Buf.length : 0) > 0) && ((int)((int) Buf[0] & 0xFF) == 0))
				Buf = SBUtils.cloneArray(Buf, 1, ((Buf != null ? Buf.length : 0) - 1));
			frame.request.FSignature = SBUtils.cloneArray(Buf);
		}
		finally
		{
			byte[][] bufRef = new byte[][] { Buf };
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
		}

	}

	/**
	 * Decodes PEM with an empty passphrase, first to learn OutSize and then into an array of that
	 * size, and passes the DER to loadFromBuffer. Any nonzero PemResult from the second decode
	 * throws "Invalid PEM data".
	 */
	public final void loadFromBufferPEM( 
    byte[] Buffer) 
	{
		String Header = "";
		byte[] Buf = new byte[0];
		int OutSize = 0;
		int PemResult = 0;
		PemResult = 0;
		OutSize = 0;
		byte[][] bufRef = new byte[][] { Buf };
		int[] outSizeRef = new int[] { OutSize };
		String[] headerRef = new String[] { Header };
		PemResult = SBPEM.decode(Buffer, bufRef, "", outSizeRef, headerRef);
		Buf = bufRef[0];
		OutSize = outSizeRef[0];
		Header = headerRef[0];
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[OutSize], false, true);
		byte[][] bufRef2 = new byte[][] { Buf };
		int[] outSizeRef2 = new int[] { OutSize };
		String[] headerRef2 = new String[] { Header };
		PemResult = SBPEM.decode(Buffer, bufRef2, "", outSizeRef2, headerRef2);
		Buf = bufRef2[0];
		OutSize = outSizeRef2[0];
		Header = headerRef2[0];
		if (PemResult == 0)
		{
			loadFromBuffer(Buf);
			byte[][] releaseRef = new byte[][] { Buf };
			SBUtils.releaseArray(releaseRef);
			Buf = releaseRef[0];
		}
		else
			throw new EElCertificateRequestError("Invalid PEM data");
	}

	public final void loadFromStream( 
    InputStream Stream,
    int Count) 
	{
		byte[] Buf = new byte[0];
		Buf = SBUtils.streamToBuffer(Stream, Count);
		loadFromBuffer(Buf);
		byte[][] bufRef = new byte[][] { Buf };
		SBUtils.releaseArray(bufRef);
		Buf = bufRef[0];
	}

	public final void loadFromStreamPEM( 
    InputStream Stream,
    int Count) 
	{
		byte[] Buf = new byte[0];
		Buf = SBUtils.streamToBuffer(Stream, Count);
		loadFromBufferPEM(Buf);
		byte[][] bufRef = new byte[][] { Buf };
		SBUtils.releaseArray(bufRef);
		Buf = bufRef[0];
	}

	/**
	 * Creates or checks the key for PublicKeyAlgorithm, builds the identifiers from the two codes,
	 * signs, and re-parses the result. The license check comes first. Both identifiers are freed
	 * at the start, so a failure later leaves the request without them.
	 */
	public final void generate( 
    int PublicKeyAlgorithm,
    int Bits,
    int SignatureAlgorithm) 
	{
		byte[] data = new byte[0];
		TElPublicKeyMaterial TmpKey = null;
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded((int)1))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		try
		{
			if (FSignatureAlgorithmIdentifier != null)
			{
				Object[] FObject= new Object[] { FSignatureAlgorithmIdentifier };
				SBUtils.freeAndNil(FObject);
				FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier)FObject[0];
			}
			if (FAlgorithmIdentifier != null)
			{
				Object[] FObject= new Object[] { FAlgorithmIdentifier };
				SBUtils.freeAndNil(FObject);
				FAlgorithmIdentifier = (TElAlgorithmIdentifier)FObject[0];
			}
			// For code 4 the signature code comes from adjustDSASignatureAlgorithm, which
			// overrides the caller's value for sizes from 1 to 3072 bits.
			if (PublicKeyAlgorithm == 4)
				SignatureAlgorithm = adjustDSASignatureAlgorithm(Bits, SignatureAlgorithm);
			FSignatureAlgorithmIdentifier = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, SignatureAlgorithm);
			FAlgorithmIdentifier = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, PublicKeyAlgorithm);
			// Without preservation, any held key is freed and a new one is made for the code: 0 or
			// 11 gives RSA, 4 DSA, 21 EC, and 23 and 24 the two GOST types. Any other code throws.
			if (!FPreserveKeyMaterial)
			{
				if (FKeyMaterial != null)
				{
					Object[] FObject= new Object[] { FKeyMaterial };
					SBUtils.freeAndNil(FObject);
					FKeyMaterial = (TElPublicKeyMaterial)FObject[0];
				}
				switch (PublicKeyAlgorithm)
				{
					case  0:
					case  11:
						FKeyMaterial = new TElRSAKeyMaterial();
						break;
					case  4:
						FKeyMaterial = new TElDSAKeyMaterial();
						break;
					case  21:
						FKeyMaterial = new TElECKeyMaterial();
						// The curve is picked from Bits: up to 192, 193–224, 225–256, 257–384 and
						// above 384 map to the five curves below in that order. For example, Bits
						// 300 selects SECP384R1.
						if (Bits > 192)
							if (Bits > 224)
								if (Bits > 256)
									if (Bits > 384)
										((TElECKeyMaterial)FKeyMaterial).setCurveOID(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP521R1));
									else
										((TElECKeyMaterial)FKeyMaterial).setCurveOID(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP384R1));
								else
									((TElECKeyMaterial)FKeyMaterial).setCurveOID(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP256R1));
							else
								((TElECKeyMaterial)FKeyMaterial).setCurveOID(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP224R1));
						else
							((TElECKeyMaterial)FKeyMaterial).setCurveOID(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP192R1));
						break;
					case  23:
						FKeyMaterial = new TElGOST94KeyMaterial();
						break;
					case  24:
						FKeyMaterial = new TElGOST2001KeyMaterial();
						break;
					default:
						throw new EElCertificateRequestError("Invalid public key algorithm");

				}
				FKeyMaterial.generate(Bits);
			}
			else
			{
				// With preservation, the held key must exist, carry its private part and match the
				// requested code.
				if (FKeyMaterial == null)
					throw new EElCertificateRequestError("Private key is not available");
				if ((FKeyMaterial instanceof TElPublicKeyMaterial) && !FKeyMaterial.getSecretKey())
					throw new EElCertificateRequestError("Private key is not available");
				if ((PublicKeyAlgorithm == 0) || (PublicKeyAlgorithm == 11))
				{
					if (!(FKeyMaterial instanceof TElRSAKeyMaterial))
						throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				else if (PublicKeyAlgorithm == 4)
				{
					if (!(FKeyMaterial instanceof TElDSAKeyMaterial))
						throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				else if (PublicKeyAlgorithm == 21)
				{
					if (!(FKeyMaterial instanceof TElECKeyMaterial))
						throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				else if (PublicKeyAlgorithm == 23)
				{
					if (!(FKeyMaterial instanceof TElGOST94KeyMaterial))
						throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				else if (PublicKeyAlgorithm == 24)
				{
					if (!(FKeyMaterial instanceof TElGOST2001KeyMaterial))
						throw new EElCertificateRequestError("Invalid public key algorithm");
				}
			}
			// Parameters flow from the key into the public key identifier, so the written
			// SubjectPublicKeyInfo carries the parameters of the key actually used.
			FKeyMaterial.saveParameters(FAlgorithmIdentifier);
			setupExtensions();
			data = writeCertificateRequest();
			FSource = (byte[]) system.fpc_setlength_dynarr_generic(FSource, new byte[(data != null) ? data.length : 0], false, true);
			SBUtils.sbMove(data, 0, FSource, 0, (FSource != null) ? FSource.length : 0);
			// The key is cloned because loadFromBuffer calls clearInfo, which frees FKeyMaterial,
			// and then installs public-only material decoded from the request. The re-parse
			// refreshes FTBS, FSignature, FPublicKey and FSource from the new bytes; afterwards
			// the public-only material is freed and the clone, with its private part, is put back.
			TmpKey = (TElPublicKeyMaterial) FKeyMaterial.clone();
			loadFromBuffer(data);
			if (FKeyMaterial != null)
			{
				Object[] FObject= new Object[] { FKeyMaterial };
				SBUtils.freeAndNil(FObject);
				FKeyMaterial = (TElPublicKeyMaterial)FObject[0];
			}
			FKeyMaterial = TmpKey;
		}
		finally
		{
			// The encoded request is released on every exit; FSource holds its own copy.
			byte[][] dataRef = new byte[][] { data };
			SBUtils.releaseArray(dataRef);
			data = dataRef[0];
		}

	}

	/**
	 * Same flow as the code-based overload, but the identifiers are cloned from the caller's
	 * objects, which remain the caller's to free, and no DSA signature adjustment is made.
	 */
	public final void generate( 
    TElAlgorithmIdentifier PublicKeyAlgorithm,
    int Bits,
    TElAlgorithmIdentifier SignatureAlgorithm) 
	{
		byte[] data = new byte[0];
		TElPublicKeyMaterial TmpKey = null;
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded((int)1))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		try
		{
			if (FSignatureAlgorithmIdentifier != null)
			{
				Object[] FObject= new Object[] { FSignatureAlgorithmIdentifier };
				SBUtils.freeAndNil(FObject);
				FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier)FObject[0];
			}
			if (FAlgorithmIdentifier != null)
			{
				Object[] FObject= new Object[] { FAlgorithmIdentifier };
				SBUtils.freeAndNil(FObject);
				FAlgorithmIdentifier = (TElAlgorithmIdentifier)FObject[0];
			}
			FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier) SignatureAlgorithm.clone();
			FAlgorithmIdentifier = (TElAlgorithmIdentifier) PublicKeyAlgorithm.clone();
			if (!FPreserveKeyMaterial)
			{
				if (FKeyMaterial != null)
				{
					Object[] FObject= new Object[] { FKeyMaterial };
					SBUtils.freeAndNil(FObject);
					FKeyMaterial = (TElPublicKeyMaterial)FObject[0];
				}
				// EC and GOST key material take the identifier's parameters before generate(Bits);
				// unlike the code-based overload, no curve is picked from Bits here.
				if ((PublicKeyAlgorithm instanceof TElRSAAlgorithmIdentifier) || ((Object) PublicKeyAlgorithm instanceof TElRSAPSSAlgorithmIdentifier))
					FKeyMaterial = new TElRSAKeyMaterial();
				else if (PublicKeyAlgorithm instanceof TElDSAAlgorithmIdentifier)
					FKeyMaterial = new TElDSAKeyMaterial();
				else if (PublicKeyAlgorithm instanceof TElECAlgorithmIdentifier)
				{
					FKeyMaterial = new TElECKeyMaterial();
					((TElECKeyMaterial)FKeyMaterial).loadParameters(PublicKeyAlgorithm);
				}
				else if (PublicKeyAlgorithm instanceof TElGOST3410AlgorithmIdentifier)
				{
					// Under the GOST identifier class, algorithm code 29700 selects GOST94 key
					// material and any other code GOST2001.
					if (PublicKeyAlgorithm.getAlgorithm() != 29700)
						FKeyMaterial = new TElGOST2001KeyMaterial();
					else
						FKeyMaterial = new TElGOST94KeyMaterial();
					FKeyMaterial.loadParameters(PublicKeyAlgorithm);
				}
				else
					throw new EElCertificateRequestError("Invalid public key algorithm");
				FKeyMaterial.generate(Bits);
			}
			else
			{
				if (FKeyMaterial == null)
					throw new EElCertificateRequestError("Private key is not available");
				if ((FKeyMaterial instanceof TElPublicKeyMaterial) && !FKeyMaterial.getSecretKey())
					throw new EElCertificateRequestError("Private key is not available");
				// Each type check is a separate if, applied whenever the identifier matches its
				// condition.
				if ((PublicKeyAlgorithm instanceof TElRSAAlgorithmIdentifier) || (PublicKeyAlgorithm instanceof TElRSAOAEPAlgorithmIdentifier))
				{
					if (!(FKeyMaterial instanceof TElRSAKeyMaterial))
						throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				if (PublicKeyAlgorithm instanceof TElDSAAlgorithmIdentifier)
				{
					if (!(FKeyMaterial instanceof TElDSAKeyMaterial))
						throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				if (PublicKeyAlgorithm instanceof TElECAlgorithmIdentifier)
				{
					if (!(FKeyMaterial instanceof TElECKeyMaterial))
						throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				if (PublicKeyAlgorithm.getAlgorithm() == 23)
				{
					if (!(FKeyMaterial instanceof TElGOST94KeyMaterial))
						throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				if (PublicKeyAlgorithm.getAlgorithm() == 24)
				{
					if (!(FKeyMaterial instanceof TElGOST2001KeyMaterial))
						throw new EElCertificateRequestError("Invalid public key algorithm");
				}
			}
			FKeyMaterial.saveParameters(FAlgorithmIdentifier);
			setupExtensions();
			data = writeCertificateRequest();
			FSource = (byte[]) system.fpc_setlength_dynarr_generic(FSource, new byte[(data != null) ? data.length : 0], false, true);
			SBUtils.sbMove(data, 0, FSource, 0, (FSource != null) ? FSource.length : 0);
			// As in the other overload, the clone survives the clearInfo inside loadFromBuffer and
			// replaces the public-only key it leaves.
			TmpKey = (TElPublicKeyMaterial) FKeyMaterial.clone();
			loadFromBuffer(data);
			if (FKeyMaterial != null)
			{
				Object[] FObject= new Object[] { FKeyMaterial };
				SBUtils.freeAndNil(FObject);
				FKeyMaterial = (TElPublicKeyMaterial)FObject[0];
			}
			FKeyMaterial = TmpKey;
		}
		finally
		{
			byte[][] dataRef = new byte[][] { data };
			SBUtils.releaseArray(dataRef);
			data = dataRef[0];
		}

	}

	/**
	 * Writes the DER bytes as saveToBuffer returns them; with no request loaded or generated the
	 * array is empty and no bytes are written.
	 */
	public final void saveToStream( 
    OutputStream Stream) 
	{
		try
		{
			byte[] Buf = new byte[0];
			byte[][] bufRef = new byte[1][];
			saveToBuffer(bufRef);
			Buf = bufRef[0];
			Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, (Buf != null ? Buf.length : 0));
			byte[][] releaseRef = new byte[][] { Buf };
			SBUtils.releaseArray(releaseRef);
			Buf = releaseRef[0];
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Writes the private key exactly as getPrivateKey produces it, with no PEM armor and no
	 * passphrase. Without a private part the array is empty and nothing is written.
	 */
	public final void saveKeyToStream( 
    OutputStream Stream) 
	{
		try
		{
			byte[] Buf = new byte[0];
			byte[][] bufRef = new byte[1][];
			getPrivateKey(bufRef);
			Buf = bufRef[0];
			Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, (Buf != null ? Buf.length : 0));
			byte[][] releaseRef = new byte[][] { Buf };
			SBUtils.releaseArray(releaseRef);
			Buf = releaseRef[0];
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * The first call with Size 0 makes the overload below report the length; the array is then
	 * sized and filled, and the second call's result is returned.
	 */
	public final  boolean saveToBuffer(byte[][] Buffer)
	{
		TSBInteger sz = new TSBInteger();
		boolean result;
		Buffer[0] = null;
		TSBInteger.assign(0).fpcDeepCopy(sz);
		saveToBuffer(Buffer[0], sz);
		Buffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(Buffer[0], new byte[TSBInteger.assign(sz)], false, true);
		result = saveToBuffer(Buffer[0], sz);
		return result; 
	}

	/**
	 * Copies FSource into Buffer, with Size as an in/out capacity. Example: FSource holds 300
	 * bytes and Size is 0, so Size becomes 300 and false is returned; a second call with a
	 * 300-byte array copies the bytes and returns true. A larger Size is accepted and overwritten
	 * with 300.
	 */
	public final boolean saveToBuffer( 
    byte[] Buffer,
    TSBInteger Size) 
	{
		boolean result = false;
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded((int)1))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if (TSBInteger.lower(Size, (FSource != null) ? FSource.length : 0) && TSBInteger.not_equal(Size, -1))
		{
			TSBInteger.assign((FSource != null) ? FSource.length : 0).fpcDeepCopy(Size);
			result = false;
			return result;
		}
		// Size −1 skips the capacity check and sets Size to the full length before the copy.
		if (TSBInteger.equal(Size, -1))
		{
			TSBInteger.assign((FSource != null) ? FSource.length : 0).fpcDeepCopy(Size);
			Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[TSBInteger.assign(Size)], false, true);
		}
		else
			TSBInteger.assign((FSource != null) ? FSource.length : 0).fpcDeepCopy(Size);
		SBUtils.sbMove(FSource, 0, Buffer, 0, TSBInteger.assign(Size));
		result = true;
		return result;
	}

	/**
	 * The first call passes Size −1; only when that reports success is the array sized to Sz,
	 * encoded again and trimmed to the final Sz.
	 */
	public final boolean saveToBufferPEM(byte[][] Buffer)
	{
		TSBInteger Sz = new TSBInteger();
		boolean result;
		Buffer[0] = null;
		TSBInteger.assign(-1).fpcDeepCopy(Sz);
		result = saveToBufferPEM(Buffer[0], Sz);
		if (result)
		{
			Buffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(Buffer[0], new byte[TSBInteger.assign(Sz)], false, true);
			result = saveToBufferPEM(Buffer[0], Sz);
			Buffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(Buffer[0], new byte[TSBInteger.assign(Sz)], false, true);
		}
		return result; 
	}

	/**
	 * Encodes the DER from saveToBuffer as PEM under the header "CERTIFICATE REQUEST" with no
	 * encryption and an empty passphrase; Size follows the in/out convention of SBPEM.encode.
	 */
	public final boolean saveToBufferPEM( 
    byte[] Buffer,
    TSBInteger Size) 
	{
		byte[] Buf = new byte[0];
		boolean result = false;
		byte[][] bufRef = new byte[1][];
		saveToBuffer(bufRef);
		Buf = bufRef[0];
		byte[][] bufferRef = new byte[][] { Buffer };
		int[] sizeRef = new int[] { Size.value };
		result = SBPEM.encode(Buf, bufferRef, sizeRef, "CERTIFICATE REQUEST", false, "");
		Buffer = bufferRef[0];
		Size.value = sizeRef[0];
		byte[][] releaseRef = new byte[][] { Buf };
		SBUtils.releaseArray(releaseRef);
		Buf = releaseRef[0];
		return result;
	}

	public final void saveToStreamPEM( 
    OutputStream Stream) 
	{
		try
		{
			TSBInteger Size = new TSBInteger();
			byte[] Buf = new byte[0];
			TSBInteger.assign(0).fpcDeepCopy(Size);
			saveToBufferPEM(Buf, Size);
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
			saveToBufferPEM(Buf, Size);
			Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, TSBInteger.assign(Size));
			byte[][] releaseRef = new byte[][] { Buf };
			SBUtils.releaseArray(releaseRef);
			Buf = releaseRef[0];
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * An empty or null passphrase selects algorithm 28682 in default mode, and any other
	 * passphrase 28675 in CBC mode; both values are passed on to SBPEM.encodeEx.
	 */
	public final void saveKeyToStreamPEM( 
	    OutputStream Stream,
	    String Passphrase)
	{
		if ((Passphrase == null ? 0 : Passphrase.length()) <= 0)
			saveKeyToStreamPEM(Stream, 28682, TSBSymmetricCryptoMode.cmDefault, Passphrase);
		else
			saveKeyToStreamPEM(Stream, 28675, TSBSymmetricCryptoMode.cmCBC, Passphrase);
	}

	/**
	 * Two-call pattern: the first call sets Size to the needed length, and the second fills an
	 * array of that size, which is then written in full.
	 */
	public final void saveKeyToStreamPEM( 
	    OutputStream Stream,
	    int EncryptionAlgorithm,
	    TSBSymmetricCryptoMode EncryptionMode,
	    String Passphrase)
	{
		try
		{
			TSBInteger Size = new TSBInteger();
			byte[] Buf = new byte[0];
			TSBInteger.assign(0).fpcDeepCopy(Size);
			saveKeyToBufferPEM(Buf, EncryptionAlgorithm, EncryptionMode, Size, Passphrase);
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
			saveKeyToBufferPEM(Buf, EncryptionAlgorithm, EncryptionMode, Size, Passphrase);
			Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, TSBInteger.assign(Size));
			byte[][] releaseRef = new byte[][] { Buf };
			SBUtils.releaseArray(releaseRef);
			Buf = releaseRef[0];
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Applies the same passphrase rule as the stream overload, then sizes Buffer[0] through the
	 * two-call overload below.
	 */
	public final boolean saveKeyToBufferPEM(byte[][] Buffer, String Passphrase)
	{
		boolean result = false;
		Buffer[0] = null;
		if ((Passphrase == null ? 0 : Passphrase.length()) <= 0)
			result = saveKeyToBufferPEM(Buffer, 28682, TSBSymmetricCryptoMode.cmDefault, Passphrase);
		else
			result = saveKeyToBufferPEM(Buffer, 28675, TSBSymmetricCryptoMode.cmCBC, Passphrase);
		return result; 
	}

	public final  boolean saveKeyToBufferPEM(byte[][] Buffer, int EncryptionAlgorithm, TSBSymmetricCryptoMode EncryptionMode, String Passphrase)
	{
		TSBInteger Size = new TSBInteger();
		boolean result;
		Buffer[0] = null;
		Buffer[0] = new byte[0];
		TSBInteger.assign(0).fpcDeepCopy(Size);
		saveKeyToBufferPEM(Buffer[0], EncryptionAlgorithm, EncryptionMode, Size, Passphrase);
		Buffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(Buffer[0], new byte[TSBInteger.assign(Size)], false, true);
		result = saveKeyToBufferPEM(Buffer[0], EncryptionAlgorithm, EncryptionMode, Size, Passphrase);
		Buffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(Buffer[0], new byte[TSBInteger.assign(Size)], false, true);
		return result; 
	}

	/**
	 * Always uses 28675 in CBC mode, whatever Passphrase is; the byte[][] overload instead
	 * switches on an empty passphrase.
	 */
	public final boolean saveKeyToBufferPEM( 
	    byte[] Buffer,
	    TSBInteger Size,
	    String Passphrase)
	{
		boolean result;
		result = saveKeyToBufferPEM(Buffer, 28675, TSBSymmetricCryptoMode.cmCBC, Size, Passphrase);
		return result;
	}

	/**
	 * Gets the private key through saveKeyToBuffer and PEM-encodes it under a header chosen by the
	 * key class. Both GOST types share one header, and unknown classes use the generic one.
	 * Without a private key it returns false and leaves Size untouched.
	 */
	public final boolean saveKeyToBufferPEM( 
	    byte[] Buffer,
	    int EncryptionAlgorithm,
	    TSBSymmetricCryptoMode EncryptionMode,
	    TSBInteger Size,
	    String Passphrase)
	{
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		String Header = "";
		boolean result = false;
		result = false;
		TSBInteger.assign(0).fpcDeepCopy(Sz);
		// With Sz 0, getPrivateKey passes the size query on to saveSecret, so Sz comes back as the
		// needed length; 0 means there is no private key.
		saveKeyToBuffer(Buf, Sz);
		if (TSBInteger.equal(Sz, 0))
			return result;
		try 
		{
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true);
			saveKeyToBuffer(Buf, Sz);
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Sz)], false, true);
			if (FKeyMaterial instanceof TElRSAKeyMaterial)
				Header = "RSA PRIVATE KEY";
			else if (FKeyMaterial instanceof TElDSAKeyMaterial)
				Header = "DSA PRIVATE KEY";
			else if (FKeyMaterial instanceof TElECKeyMaterial)
				Header = "EC PRIVATE KEY";
			else if (FKeyMaterial instanceof TElGOST94KeyMaterial)
				Header = "GOST PRIVATE KEY";
			else if (FKeyMaterial instanceof TElGOST2001KeyMaterial)
				Header = "GOST PRIVATE KEY";
			else
				Header = "PRIVATE KEY";
			byte[][] bufferRef = new byte[][] { Buffer };
			int[] sizeRef = new int[] { Size.value };
			result = SBPEM.encodeEx(Buf, bufferRef, sizeRef, Header, EncryptionAlgorithm, EncryptionMode, Passphrase);
			Buffer = bufferRef[0];
			Size.value = sizeRef[0];
		} 
		finally
		{
			byte[][] bufRef = new byte[][] { Buf };
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
		}

		return result; 
	}

	/**
	 * Two-call wrapper: the first call raises Size to the needed length, and the array is then
	 * sized, filled and trimmed to the final Size.
	 */
	public final int saveKeyToBufferPVK(byte[][] Buffer, String Password, boolean UseStrongEncryption)
	{
		TSBInteger Size = new TSBInteger();
		int result;
		Buffer[0] = null;
		TSBInteger.assign(0).fpcDeepCopy(Size);
		saveKeyToBufferPVK(Buffer[0], Size, Password, UseStrongEncryption);
		Buffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(Buffer[0], new byte[TSBInteger.assign(Size)], false, true);
		result = saveKeyToBufferPVK(Buffer[0], Size, Password, UseStrongEncryption);
		Buffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(Buffer[0], new byte[TSBInteger.assign(Size)], false, true);
		return result; 
	}

	/**
	 * Returns 16 fresh random bytes, matching the saltlen of 16 written into the header when a
	 * password is given.
	 */
	public static final byte[] generateSalt(SBPKCS10_fpcNestedvarsClosure48 frame)
	{
		byte[] result = new byte[0];
		result = new byte[16];
		SBRandom.sbRndGenerate(result, (result != null) ? result.length : 0);
		return result;
	}

	/**
	 * Encrypts Buffer[0] in place with RC4 keyed by Key. The output goes to a temporary array, is
	 * copied back over the input, and the temporary is released.
	 */
	public static final void encryptBlob(SBPKCS10_fpcNestedvarsClosure48 frame, byte[] Key, byte[][] Buffer)
	{
		TRC4Context Context = new TRC4Context();
		byte[] Buf = new byte[0];
		SBRC4.initialize(Context, Key);
		byte[][] bufRef = new byte[][] { Buf };
		SBRC4.encrypt(Context, Buffer[0], bufRef, (Buffer[0] != null) ? Buffer[0].length : 0);
		Buf = bufRef[0];
		SBUtils.sbMove(Buf, 0, Buffer[0], 0, (Buffer[0] != null) ? Buffer[0].length : 0);
		byte[][] releaseRef = new byte[][] { Buf };
		SBUtils.releaseArray(releaseRef);
		Buf = releaseRef[0];
	}

	/**
	 * Writes the private key in PVK layout and returns 0 on success or a code. 20483: no private
	 * key to save. 20484: unsupported algorithm. 20485: the key blob could not be written. 20486:
	 * the blob is too short. 20487: Size too small, in which case Size is raised to the needed
	 * length.
	 */
	public final  int saveKeyToBufferPVK(byte[] Buffer, TSBInteger Size, String Password, boolean UseStrongEncryption)
	{
		TSBInteger BlobSize = new TSBInteger();
		TPVKHeader PVKHeader = new TPVKHeader();
		SBPKCS10_fpcNestedvarsClosure48 frame = new SBPKCS10_fpcNestedvarsClosure48();
		byte[] Blob = new byte[0];
		byte[] MSBlob = new byte[0];
		byte[] Salt = new byte[0];
		byte[] Key = new byte[0];
		byte[] TmpBuf = new byte[0];
		int result = 0;
		short BlobType = 0;
		int MSBlobSize = 0;
		try
		{
			TSBInteger.assign(0).fpcDeepCopy(BlobSize);
			saveKeyToBuffer(Blob, BlobSize);
			if (TSBInteger.equal(BlobSize, 0))
			{
				result = 20483;
				return result;
			}
			Blob = (byte[]) system.fpc_setlength_dynarr_generic(Blob, new byte[TSBInteger.assign(BlobSize)], false, true);
			if (!saveKeyToBuffer(Blob, BlobSize))
			{
				result = 20483;
				return result;
			}
			Blob = (byte[]) system.fpc_setlength_dynarr_generic(Blob, new byte[TSBInteger.assign(BlobSize)], false, true);
			// BlobType 1 goes with public key code 0 and 2 with code 4, the RSA and DSA codes in
			// generate; any other code stops with 20484 before any output.
			if (getPublicKeyAlgorithm() == 0)
				BlobType = 1;
			else if (getPublicKeyAlgorithm() == 4)
				BlobType = 2;
			else
			{
				result = 20484;
				return result;
			}
			MSBlobSize = 0;
			byte[][] msBlobRef = new byte[][] { MSBlob };
			int[] msBlobSizeRef = new int[] { MSBlobSize };
			SBMSKeyBlob.writeMSKeyBlob(Blob, msBlobRef, msBlobSizeRef, (byte) BlobType);
			MSBlob = msBlobRef[0];
			MSBlobSize = msBlobSizeRef[0];
			// writeMSKeyBlob runs twice, first to measure and then to fill; a zero size or a
			// failed second run gives 20485.
			if (MSBlobSize > 0)
			{
				MSBlob = (byte[]) system.fpc_setlength_dynarr_generic(MSBlob, new byte[MSBlobSize], false, true);
				byte[][] msBlobRef2 = new byte[][] { MSBlob };
				int[] msBlobSizeRef2 = new int[] { MSBlobSize };
				boolean written = SBMSKeyBlob.writeMSKeyBlob(Blob, msBlobRef2, msBlobSizeRef2, (byte) BlobType);
				MSBlob = msBlobRef2[0];
				MSBlobSize = msBlobSizeRef2[0];
				if (!written)
				{
					result = 20485;
					return result;
				}
			}
			else
			{
				result = 20485;
				return result;
			}
			// The first 8 bytes of the blob always stay unencrypted, so a blob shorter than that
			// cannot be handled and gives 20486.
			if (MSBlobSize < 8)
			{
				result = 20486;
				return result;
			}
			// PVK header is 24 bytes, the salt 16 bytes
			if ((Password == null ? 0 : Password.length()) <= 0)
			{
				// The space is checked before any output. Example: a 596-byte blob needs 596 + 24
				// = 620 bytes without a password, and 636 with one because of the 16 salt bytes.
				if (TSBInteger.lower(Size, (int)(MSBlobSize + 24)))
				{
					result = 20487;
					TSBInteger.assign((int)(MSBlobSize + 24)).fpcDeepCopy(Size);
					return result;
				}
				PVKHeader.encrypted = 0;
				PVKHeader.saltlen = 0;
			}
			else
			{
				if (TSBInteger.lower(Size, (int)(MSBlobSize + 16 + 24)))
				{
					result = 20487;
					TSBInteger.assign((int)(MSBlobSize + 16 + 24)).fpcDeepCopy(Size);
					return result;
				}
				// The key is derived from the password bytes and the salt, and its last argument
				// is the inverse of UseStrongEncryption. Bytes 8 onward of the blob are copied
				// out, encrypted and copied back into place.
				Salt = generateSalt(frame);
				Key = SBX509.pvk_DeriveKey(SBUtils.bytesOfString(Password), Salt, !UseStrongEncryption);
				TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[MSBlobSize - 8], false, true);
				SBUtils.sbMove(MSBlob, 8, TmpBuf, 0, (TmpBuf != null) ? TmpBuf.length : 0);
				byte[][] tmpBufRef = new byte[][] { TmpBuf };
				encryptBlob(frame, Key, tmpBufRef);
				TmpBuf = tmpBufRef[0];
				SBUtils.sbMove(TmpBuf, 0, MSBlob, 8, (MSBlobSize - 8));
				PVKHeader.encrypted = 1;
				PVKHeader.saltlen = 16;
			}
			PVKHeader.magic = -1330253538;
			PVKHeader.reserved = 0;
			if (BlobType != 1)
				PVKHeader.keytype = 2;
			else
				PVKHeader.keytype = 1;
			PVKHeader.keylen = MSBlobSize;
			// Output layout: the 24-byte header, then saltlen salt bytes (none without a
			// password), then the blob; Size is set to the total written.
			SBUtils.sbMove(SBX509.pvkHeaderToByteArray(PVKHeader), 0, Buffer, 0, 24);
			SBUtils.sbMove(Salt, 0, Buffer, 24, PVKHeader.saltlen);
			SBUtils.sbMove(MSBlob, 0, Buffer, PVKHeader.saltlen + 24, MSBlobSize);
			TSBInteger.assign(MSBlobSize + (PVKHeader.saltlen + 24)).fpcDeepCopy(Size);
			
			result = 0;
		}
		finally
		{
			byte[][] blobRef = new byte[][] { Blob };
			byte[][] msBlobRef = new byte[][] { MSBlob };
			byte[][] tmpBufRef = new byte[][] { TmpBuf };
			byte[][] saltRef = new byte[][] { Salt };
			byte[][] keyRef = new byte[][] { Key };
			// The blob, salt and derived key arrays are released on every exit, including the
			// early returns with error codes.
			SBUtils.releaseArrays(blobRef, msBlobRef, tmpBufRef, saltRef, keyRef);
			Blob = blobRef[0];
			MSBlob = msBlobRef[0];
			TmpBuf = tmpBufRef[0];
			Salt = saltRef[0];
			Key = keyRef[0];
		}

		return result;
	}

	/**
	 * Writes only when the second call returns 0; any error code is returned and the stream is
	 * left untouched.
	 */
	public final int saveKeyToStreamPVK( 
    OutputStream Stream,
    String Password,
    boolean UseStrongEncryption) 
	{
		try
		{
			TSBInteger Size = new TSBInteger();
			byte[] Buf = new byte[0];
			int result = 0;
			TSBInteger.assign(0).fpcDeepCopy(Size);
			saveKeyToBufferPVK(Buf, Size, Password, UseStrongEncryption);
			Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
			result = saveKeyToBufferPVK(Buf, Size, Password, UseStrongEncryption);
			if (result == 0)
				Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, TSBInteger.assign(Size));
			byte[][] releaseRef = new byte[][] { Buf };
			SBUtils.releaseArray(releaseRef);
			Buf = releaseRef[0];
			return result; 
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Builds key material from the bytes with an empty passphrase. If the default handler swallows
	 * a failure, 20485 is returned and the current key and identifiers are left as they were. On
	 * success the key is replaced and the identifiers rebuilt by adjustAlgorithmValues. FSource
	 * and the other request fields do not change, and the next generate uses this key only when
	 * FPreserveKeyMaterial is true.
	 */
	public final int loadKeyFromBuffer( 
    byte[] Buffer,
    int StartIndex,
    int Size) 
	{
		int result = 0;
		TElPublicKeyMaterial NewKM = null;
		TElPublicKeyCryptoFactory Fac = null;
		try
		{
			Fac = new TElPublicKeyCryptoFactory(null);
			try
			{
				NewKM = Fac.createKeyInstance(Buffer, StartIndex, Size, "");
			}
			finally
			{
				Object[] FObject= new Object[] { Fac };
				SBUtils.freeAndNil(FObject);
				Fac = (TElPublicKeyCryptoFactory)FObject[0];
			}

		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e)) throw e;
		
			result = 20485;
			return result;
		}

		if (FKeyMaterial != null)
		{
			Object[] FObject= new Object[] { FKeyMaterial };
			SBUtils.freeAndNil(FObject);
			FKeyMaterial = (TElPublicKeyMaterial)FObject[0];
		}
		FKeyMaterial = NewKM;
		adjustAlgorithmValues();
		result = 0;
		return result;
	}

	/**
	 * Same as loadKeyFromBuffer, but the passphrase is passed to the factory, so protected key
	 * data can be read.
	 */
	public final int loadKeyFromBufferPEM( 
    byte[] Buffer,
    int StartIndex,
    int Size,
    String Passphrase) 
	{
		int result = 0;
		TElPublicKeyMaterial NewKM = null;
		TElPublicKeyCryptoFactory Fac = null;
		try
		{
			Fac = new TElPublicKeyCryptoFactory(null);
			try
			{
				NewKM = Fac.createKeyInstance(Buffer, StartIndex, Size, Passphrase);
			}
			finally
			{
				Object[] FObject= new Object[] { Fac };
				SBUtils.freeAndNil(FObject);
				Fac = (TElPublicKeyCryptoFactory)FObject[0];
			}

		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e)) throw e;
		
			result = 20485;
			return result;
		}

		if (FKeyMaterial != null)
		{
			Object[] FObject= new Object[] { FKeyMaterial };
			SBUtils.freeAndNil(FObject);
			FKeyMaterial = (TElPublicKeyMaterial)FObject[0];
		}
		FKeyMaterial = NewKM;
		adjustAlgorithmValues();
		result = 0;
		return result;
	}

	public final int loadKeyFromStream( 
    InputStream Stream,
    int Count) 
	{
		byte[] Buf = new byte[0];
		int result = 0;
		Buf = SBUtils.streamToBuffer(Stream, Count);
		result = loadKeyFromBuffer(Buf, 0, (Buf != null) ? Buf.length : 0);
		byte[][] bufRef = new byte[][] { Buf };
		SBUtils.releaseArray(bufRef);
		Buf = bufRef[0];
		return result; 
	}

	public final int loadKeyFromStreamPEM( 
    InputStream Stream,
    String Passphrase,
    int Count) 
	{
		byte[] Buf = new byte[0];
		int result;
		Buf = SBUtils.streamToBuffer(Stream, Count);
		result = loadKeyFromBufferPEM(Buf, 0, (Buf != null) ? Buf.length : 0, Passphrase);
		byte[][] bufRef = new byte[][] { Buf };
		SBUtils.releaseArray(bufRef);
		Buf = bufRef[0];
		return result; 
	}

	/**
	 * Same output as the OutputStream overload, written to a TElStream; the array is not released
	 * here, only dropped.
	 */
	public final void saveToStream( 
    TElStream Stream) 
	{
		byte[] Buf = new byte[0];
		byte[][] bufRef = new byte[1][];
		saveToBuffer(bufRef);
		Buf = bufRef[0];
		Stream.write(Buf, 0, (Buf != null ? Buf.length : 0));
		Buf = new byte[0];
	}

	public final void saveKeyToStream( 
    TElStream Stream) 
	{
		byte[] Buf = new byte[0];
		byte[][] bufRef = new byte[1][];
		getPrivateKey(bufRef);
		Buf = bufRef[0];
		Stream.write(Buf, 0, (Buf != null ? Buf.length : 0));
		Buf = new byte[0];
	}

	public final void saveToStreamPEM( 
    TElStream Stream) 
	{
		TSBInteger Size = new TSBInteger();
		byte[] Buf = new byte[0];
		TSBInteger.assign(0).fpcDeepCopy(Size);
		saveToBufferPEM(Buf, Size);
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
		saveToBufferPEM(Buf, Size);
		Stream.write(Buf, 0, TSBInteger.assign(Size));
		Buf = new byte[0];
	}

	public final void saveKeyToStreamPEM( 
	    TElStream Stream,
	    String Passphrase)
	{
		if ((Passphrase == null ? 0 : Passphrase.length()) <= 0)
			saveKeyToStreamPEM(Stream, 28682, TSBSymmetricCryptoMode.cmDefault, Passphrase);
		else
			saveKeyToStreamPEM(Stream, 28675, TSBSymmetricCryptoMode.cmCBC, Passphrase);
	}

	public final void saveKeyToStreamPEM( 
	    TElStream Stream,
	    int EncryptionAlgorithm,
	    TSBSymmetricCryptoMode EncryptionMode,
	    String Passphrase)
	{
		TSBInteger Size = new TSBInteger();
		byte[] Buf = new byte[0];
		TSBInteger.assign(0).fpcDeepCopy(Size);
		saveKeyToBufferPEM(Buf, EncryptionAlgorithm, EncryptionMode, Size, Passphrase);
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
		saveKeyToBufferPEM(Buf, EncryptionAlgorithm, EncryptionMode, Size, Passphrase);
		Stream.write(Buf, 0, TSBInteger.assign(Size));
		Buf = new byte[0];
	}

	public final int saveKeyToStreamPVK( 
    TElStream Stream,
    String Password,
    boolean UseStrongEncryption) 
	{
		TSBInteger Size = new TSBInteger();
		byte[] Buf = new byte[0];
		int result = 0;
		TSBInteger.assign(0).fpcDeepCopy(Size);
		saveKeyToBufferPVK(Buf, Size, Password, UseStrongEncryption);
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(Size)], false, true);
		result = saveKeyToBufferPVK(Buf, Size, Password, UseStrongEncryption);
		if (result == 0)
			Stream.write(Buf, 0, TSBInteger.assign(Size));
		Buf = new byte[0];
		return result;
	}

	/**
	 * Count 0 means the rest of the stream from its current position: position 100 and length 600
	 * give 500 bytes. A nonzero Count is used as given and is not limited to what remains.
	 */
	public final void loadFromStream( 
    TElStream Stream,
    int Count) 
	{
		byte[] Buf = new byte[0];
		if (Count == 0)
		{
			long position = Stream.getPosition();
			Count = (int)(Stream.getLength() - position);
		}
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Count], false, true);
		Stream.read(Buf, 0, (Buf != null) ? Buf.length : 0);
		loadFromBuffer(Buf);
		Buf = new byte[0];
	}

	/**
	 * Same Count rule as loadFromStream, followed by PEM decoding.
	 */
	public final void loadFromStreamPEM( 
    TElStream Stream,
    int Count) 
	{
		byte[] Buf = new byte[0];
		if (Count == 0)
		{
			long position = Stream.getPosition();
			Count = (int)(Stream.getLength() - position);
		}
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Count], false, true);
		Stream.read(Buf, 0, (Buf != null) ? Buf.length : 0);
		loadFromBufferPEM(Buf);
		Buf = new byte[0];
	}

	/**
	 * A nonzero Count is clipped to the bytes remaining, so position 10, length 110 and Count 500
	 * give 100; Count 0 reads everything that remains.
	 */
	public final int loadKeyFromStream( 
    TElStream Stream,
    int Count) 
	{
		byte[] Buf = new byte[0];
		int result;
		if (Count != 0)
		{
			long position = Stream.getPosition();
			Count = (int)SBUtils.min(Count, Stream.getLength() - position);
		}
		else
		{
			long position = Stream.getPosition();
			Count = (int)(Stream.getLength() - position);
		}
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Count], false, true);
		Stream.read(Buf, 0, (Buf != null) ? Buf.length : 0);
		result = loadKeyFromBuffer(Buf, 0, (Buf != null) ? Buf.length : 0);
		Buf = new byte[0];
		return result;
	}

	public final int loadKeyFromStreamPEM( 
    TElStream Stream,
    String Passphrase,
    int Count) 
	{
		byte[] Buf = new byte[0];
		int result;
		if (Count != 0)
		{
			long position = Stream.getPosition();
			Count = (int)SBUtils.min(Count, Stream.getLength() - position);
		}
		else
		{
			long position = Stream.getPosition();
			Count = (int)(Stream.getLength() - position);
		}
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Count], false, true);
		Stream.read(Buf, 0, (Buf != null) ? Buf.length : 0);
		result = loadKeyFromBufferPEM(Buf, 0, (Buf != null) ? Buf.length : 0, Passphrase);
		Buf = new byte[0];
		return result;
	}

	/**
	 * Hashes FTBS with the hash taken from the signature identifier, then verifies FSignature
	 * against that digest with FKeyMaterial. It returns false when there is no signature
	 * identifier, when the hash is unsupported or when the code has no crypto object; the license
	 * check throws instead.
	 */
	public final  boolean validateSignature()  
	{
		byte[] HashResult = new byte[0];
		boolean result = false;
		int HashAlg = 0;
		TElHashFunction HashFunction = null;
		TElPublicKeyCrypto Crypto = null;
		TElPublicKeyCryptoFactory Factory = null;
		SBUtils.checkLicenseKey();
		if (!SBUtils.swSPackageIncluded((int)1))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		if (FSignatureAlgorithmIdentifier != null)
		{
			try
			{
				if (FSignatureAlgorithmIdentifier instanceof TElRSAAlgorithmIdentifier)
					HashAlg = ((TElRSAAlgorithmIdentifier)FSignatureAlgorithmIdentifier).getHashAlgorithm();
				else if (((Object) FSignatureAlgorithmIdentifier instanceof TElRSAPSSAlgorithmIdentifier))
					HashAlg = ((TElRSAPSSAlgorithmIdentifier)(Object)FSignatureAlgorithmIdentifier).getHashAlgorithm();
				else if (FSignatureAlgorithmIdentifier instanceof TElDSAAlgorithmIdentifier)
					HashAlg = ((TElDSAAlgorithmIdentifier)FSignatureAlgorithmIdentifier).getSignatureHashAlgorithm();
				else if (((Object) FSignatureAlgorithmIdentifier instanceof TElECDSAAlgorithmIdentifier))
				{
					// For ECDSA identifiers with code 16, the hash comes from the key material's
					// recommendation instead of the identifier, and the cast requires FKeyMaterial
					// to be EC key material.
					if (FSignatureAlgorithmIdentifier.getAlgorithm() != 16)
						HashAlg = ((TElECDSAAlgorithmIdentifier)(Object)FSignatureAlgorithmIdentifier).getHashAlgorithm();
					else
						HashAlg = ((TElECKeyMaterial)FKeyMaterial).getRecommendedHashAlgorithm();
				}
				else if (FSignatureAlgorithmIdentifier instanceof TElGOST3411WithGOST3410AlgorithmIdentifier)
					HashAlg = ((TElGOST3411WithGOST3410AlgorithmIdentifier)FSignatureAlgorithmIdentifier).getSignatureHashAlgorithm();
				else
					HashAlg = 32767;
				// Unmatched identifier classes get 32767, and any value the hash class does not
				// support ends with false rather than an exception.
				if (!TElHashFunction.isAlgorithmSupported(TElHashFunction.class, HashAlg, null))
				{
					result = false;
					return result;
				}
				HashFunction = new TElHashFunction(HashAlg, (TElCustomCryptoProvider) null);
				try
				{
					// FTBS is hashed as stored, so the check covers exactly the bytes that were
					// parsed or generated.
					HashFunction.update(FTBS, 0, (FTBS != null) ? FTBS.length : 0);
					HashResult = HashFunction.finish();
				}
				finally
				{
					Object[] FObject= new Object[] { HashFunction };
					SBUtils.freeAndNil(FObject);
					HashFunction = (TElHashFunction)FObject[0];
				}

				Factory = new TElPublicKeyCryptoFactory(null);
				try
				{
					Crypto = Factory.createInstance(FSignatureAlgorithmIdentifier.getAlgorithm());
				}
				finally
				{
					Object[] FObject= new Object[] { Factory };
					SBUtils.freeAndNil(FObject);
					Factory = (TElPublicKeyCryptoFactory)FObject[0];
				}
				if (Crypto == null)
				{
					result = false;
					return result;
				}
				try
				{
					// InputIsHash is true because the digest was computed above; sign instead lets
					// the crypto object hash the data. The RSA prefix setting matches the one sign
					// uses.
					Crypto.setInputIsHash(true);
					if (Crypto instanceof TElRSAPublicKeyCrypto)
						((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(true);
					Crypto.setKeyMaterial(FKeyMaterial);
					// Only a verify result whose ordinal is 0 counts as a valid signature; every
					// other outcome gives false.
					if (Crypto.verifyDetached(HashResult, 0, (HashResult != null) ? HashResult.length : 0,
              FSignature, 0, (FSignature != null) ? FSignature.length : 0).fpcOrdinal() != 0)
						result = false;
					else
						result = true;
				}
				finally
				{
					Object[] FObject= new Object[] { Crypto };
					SBUtils.freeAndNil(FObject);
					Crypto = (TElPublicKeyCrypto)FObject[0];
				}

			}
			finally
			{
				byte[][] hashResultRef = new byte[][] { HashResult };
				SBUtils.releaseArray(hashResultRef);
				HashResult = hashResultRef[0];
			}

		}
		else
			result = false;
		return result;
	}

	/**
	 * Copies the RSA modulus and exponent into caller arrays whose capacities come in the size
	 * slots. Example: a 256-byte modulus with PublicModulusSize 128 sets that slot to 256 and
	 * returns false, so the caller can retry with larger arrays. Non-RSA key material returns
	 * false and leaves the sizes untouched.
	 */
	public final  boolean getRSAParams( 
    byte[][] PublicModulus, 
    int[] PublicModulusSize, 
    byte[][] PublicExponent,
    int[] PublicExponentSize)  
	{
		boolean result = false;
		TElRSAKeyMaterial RSAKeyMaterial = null;
		if (!(FKeyMaterial instanceof TElRSAKeyMaterial))
		{
			result = false;
			return result;
		}
		RSAKeyMaterial = (TElRSAKeyMaterial) FKeyMaterial;
		if (((RSAKeyMaterial.getPublicModulus() != null ? RSAKeyMaterial.getPublicModulus().length : 0) <= PublicModulusSize[0]) && ((RSAKeyMaterial.getPublicExponent() != null ? RSAKeyMaterial.getPublicExponent().length : 0) <= PublicExponentSize[0]))
		{
			PublicModulusSize[0] = (RSAKeyMaterial.getPublicModulus() != null ? RSAKeyMaterial.getPublicModulus().length : 0);
			PublicExponentSize[0] = (RSAKeyMaterial.getPublicExponent() != null ? RSAKeyMaterial.getPublicExponent().length : 0);
			SBUtils.sbMove(RSAKeyMaterial.getPublicModulus(), 0, PublicModulus[0], 0, PublicModulusSize[0]);
			SBUtils.sbMove(RSAKeyMaterial.getPublicExponent(), 0, PublicExponent[0], 0, PublicExponentSize[0]);
			
			result = true;
			return result;
		}
		PublicModulusSize[0] = (RSAKeyMaterial.getPublicModulus() != null ? RSAKeyMaterial.getPublicModulus().length : 0);
		PublicExponentSize[0] = (RSAKeyMaterial.getPublicExponent() != null ? RSAKeyMaterial.getPublicExponent().length : 0);
		result = false;
		return result;
	}

	/**
	 * Returns false for non-DSA key material; otherwise it exports through exportPublicKey with
	 * the caller's arrays and sizes, and an exception the default handler swallows gives false.
	 */
	public final  boolean getDSAParams( 
    byte[][] P, 
    int[] PSize, 
    byte[][] Q,
    int[] QSize, 
    byte[][] G, 
    int[] GSize, 
    byte[][] Y,
    int[] YSize)  
	{
		boolean result = false;
		TElDSAKeyMaterial DSAKeyMaterial = null;
		if (!(FKeyMaterial instanceof TElDSAKeyMaterial))
		{
			result = false;
			return result;
		}
		DSAKeyMaterial = (TElDSAKeyMaterial) FKeyMaterial;
		try
		{
			result = PSize[0]!=0;
			DSAKeyMaterial.exportPublicKey(
      	P, 0,
      	PSize, 
      	Q, 0,
      	QSize, 
      	G, 0,
      	GSize, 
      	Y, 0,
      	YSize);
			
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e)) throw e;
		
			result = false;
		}

		return result;
	}

	/**
	 * Alias of getPrivateKey that clears the slot first.
	 */
	public final  boolean saveKeyToBuffer(byte[][] Buffer)
	{
		Buffer[0] = null;
		return getPrivateKey(Buffer); 
	}

	public final  boolean saveKeyToBuffer( 
    byte[] Buffer,
    TSBInteger Size) 
	{
		return getPrivateKey(Buffer, Size); 
	}

	/**
	 * The first call with Size 0 reports the length through saveSecret; the array is then sized
	 * and filled by the second call.
	 */
	public final boolean getPrivateKey(byte[][] Buffer)
	{
		TSBInteger sz = new TSBInteger();
		boolean result;
		Buffer[0] = null;
		TSBInteger.assign(0).fpcDeepCopy(sz);
		getPrivateKey(Buffer[0], sz);
		Buffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(Buffer[0], new byte[TSBInteger.assign(sz)], false, true);
		result = getPrivateKey(Buffer[0], sz);
		return result; 
	}

	/**
	 * Returns false when there is no key material or it has no private part. Size −1 makes the
	 * method measure and fill an array of its own; any other Size goes straight to saveSecret, and
	 * the result is true only when that Size was positive on entry.
	 */
	public final  boolean getPrivateKey( 
    byte[] Buffer,
    TSBInteger Size) 
	{
		boolean result = false;
		result = false;
		if ((FKeyMaterial == null) || !FKeyMaterial.getSecretKey())
			return result;
		try
		{
			if (!TSBInteger.not_equal(Size, -1))
			{
				TSBInteger.assign(0).fpcDeepCopy(Size);
				FKeyMaterial.saveSecret(
	      	Buffer, 0,
	      	Size);
				Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[TSBInteger.assign(Size)], false, true);
				FKeyMaterial.saveSecret(
	      	Buffer, 0,
	      	Size);
				Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[TSBInteger.assign(Size)], false, true);
				result = true;
			}
			else
			{
				if (!TSBInteger.greater(Size, 0))
					result = false;
				else
					result = true;
				FKeyMaterial.saveSecret(
	      	Buffer, 0,
	      	Size);
			}

		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e)) throw e;
		
			result = false;
		}

		return result;
	}

	/**
	 * Stores a clone, so the caller keeps its own object and later changes to it are not seen
	 * here. KeyMaterial must not be null. The identifiers are not updated, and generate discards
	 * this key unless FPreserveKeyMaterial is true.
	 */
	public final void setKeyMaterial(TElPublicKeyMaterial KeyMaterial)
	{
		if (FKeyMaterial != null)
		{
			Object[] FObject= new Object[] { FKeyMaterial };
			SBUtils.freeAndNil(FObject);
			FKeyMaterial = (TElPublicKeyMaterial)FObject[0];
		}
		FKeyMaterial = (TElPublicKeyMaterial) KeyMaterial.clone();
		if (FKeyMaterial instanceof TElRSAKeyMaterial)
			((TElRSAKeyMaterial)FKeyMaterial).setRawPublicKey(true);
	}

	/**
	 * Returns the held name object itself, so edits to it change what the next generate writes.
	 */
	public TElRelativeDistinguishedName getSubject() 
	{
		TElRelativeDistinguishedName result = null;
			result = FName;
		return result;
	}

	/**
	 * Returns the held list itself; its entries are encoded as given by writeAttributes on the
	 * next generate.
	 */
	public TElPKCS7Attributes getAttributes() 
	{
		TElPKCS7Attributes result = null;
			result = FAttributes;
		return result;
	}

	public int getVersion() 
	{
		int result = 0;
			result = FVersion;
		return result;
	}

	/**
	 * Written unchanged by the next generate; a later load overwrites it with the first byte of
	 * the parsed version.
	 */
	public void setVersion(int newValue)
	{
		FVersion = newValue;
	}

	public TElAlgorithmIdentifier getPublicKeyAlgorithmIdentifier() 
	{
		TElAlgorithmIdentifier result = null;
			result = FAlgorithmIdentifier;
		return result;
	}

	public TElAlgorithmIdentifier getSignatureAlgorithmIdentifier() 
	{
		TElAlgorithmIdentifier result = null;
			result = FSignatureAlgorithmIdentifier;
		return result;
	}

	/**
	 * Returns the held extensions; they are written on generate when some are flagged as included,
	 * and refilled from the attributes on load.
	 */
	public TElCertificateExtensions getExtensions() 
	{
		TElCertificateExtensions result = null;
			result = FExtensions;
		return result;
	}

	public short getOptions() 
	{
		short result = 0;
			result = FOptions;
		return result;
	}

	/**
	 * The bits are read only while generating, so a change takes effect at the next generate.
	 */
	public void setOptions(short newValue)
	{
		FOptions = newValue;
	}

	public boolean getPreserveKeyMaterial() 
	{
		boolean result = false;
			result = FPreserveKeyMaterial;
		return result;
	}

	/**
	 * Read by both generate overloads to decide whether to create a key or to check and reuse the
	 * held one.
	 */
	public void setPreserveKeyMaterial(boolean newValue)
	{
		FPreserveKeyMaterial = newValue;
	}

	/**
	 * Returns the held object, not a copy; it is freed by the next load, generate or key load.
	 */
	public TElPublicKeyMaterial getKeyMaterial() 
	{
		TElPublicKeyMaterial result = null;
			result = FKeyMaterial;
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	// rethrows checked exceptions (e.g. from OutputStream.write) unchanged
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
