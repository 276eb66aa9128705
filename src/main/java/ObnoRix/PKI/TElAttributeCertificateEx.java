/*
 * Signs an attribute certificate with its own copy of an X.509 signing certificate and writes the
 * result to a stream or a file. setSigningCert stores that copy and makes its subject the issuer.
 * It also picks a signature algorithm from the key type and FPreferredHashAlg, and setSignatureAlg
 * puts clones of it in both the outer field and the cert info. Saving runs saveToFile, then
 * saveToStream, then saveToTag, which encodes the cert info and has createSignature sign those
 * bytes. setSigningCert must run before saving, and a later change of the preferred hash has no
 * effect until setSigningCert runs again.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElAttrCertificateError;
import ObnoRix.Base.SBAttrCert;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TElAttributeCertificate;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElRSAPSSAlgorithmIdentifier;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBGeneralName;

import org.freepascal.rtl.system;

/**
 * Extended attribute certificate class
 */
public class TElAttributeCertificateEx extends TElAttributeCertificate {
	static {
		fpc_init_typed_consts_helper();
	}

	/**
	 * A separate instance that this object owns: it is freed when replaced and in Destroy, and
	 * stays null until setSigningCert succeeds.
	 */
	protected TElX509Certificate FSignCert;
	/**
	 * Read only by setSigningCert; a value below 28929, or one not listed for the key type, falls
	 * back to that key type's default algorithm.
	 */
	protected int FPreferredHashAlg = 28929;

	/**
	 * Creates a signature for the certificate
	 *
	 * @param Tag The tag to sign
	 * @return The signature
	 */
	protected final byte[] createSignature(TElASN1ConstrainedTag Tag) {
		// Stays empty until signDetached sizes it, and is returned as the raw signature bytes.
		byte[] result = new byte[0];
		byte[] buf = new byte[0];
		int size = 0;

		TElPublicKeyCryptoFactory factory = null;
		TElPublicKeyCrypto crypto = null;
		SBUtils.checkLicenseKey();

		if (FSignCert != null) {
			size = 0;
			// first call queries the required size, second call writes the data
			{
				byte[][] bufHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(bufHolder, 0);
				byte[][] bufRef = bufHolder;
				bufRef[0] = buf;
				int[] sizeRef = new int[1];
				sizeRef[0] = size;
				Tag.saveToBuffer(bufRef, 0, sizeRef);
				buf = bufRef[0];
				size = sizeRef[0];
			}
			// The buffer gets the reported length before the second call, and is then trimmed to
			// the length that call actually wrote.
			buf = (byte[]) system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);
			{
				byte[][] bufHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(bufHolder, 0);
				byte[][] bufRef = bufHolder;
				bufRef[0] = buf;
				int[] sizeRef = new int[1];
				sizeRef[0] = size;
				Tag.saveToBuffer(bufRef, 0, sizeRef);
				buf = bufRef[0];
				size = sizeRef[0];
			}
			buf = (byte[]) system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);
			int i = 0;
			{
				// The crypto object is chosen from the cert info's signature algorithm, so
				// setSigningCert decides which kind is created; the factory is freed as soon as
				// that is done, even if creation throws.
				factory = new TElPublicKeyCryptoFactory(super.FCryptoProviderManager, super.FCryptoProvider);
				try {
					crypto = factory.createInstance(super.FCertInfo.getSignature().getAlgorithm());
					i = 0;
				} finally {
					Object[] holder = new Object[1];
					holder[0] = factory;
					SBUtils.freeAndNil(holder);
					factory = (TElPublicKeyCryptoFactory) holder[0];
				}
			}
			try {
				// Parameters come from the same identifier that chose the crypto; input is marked
				// as not hashed, so the crypto hashes the encoded bytes itself, and RSA keys add
				// the algorithm prefix.
				crypto.loadParameters(super.FCertInfo.getSignature());
				crypto.setInputIsHash(false);
				crypto.setKeyMaterial(FSignCert.getKeyMaterial());
				if (crypto instanceof TElRSAPublicKeyCrypto)
					((TElRSAPublicKeyCrypto) crypto).setUseAlgorithmPrefix(true);
				size = 0;
				// Two passes again: with size 0 and an empty result the first call returns the
				// needed length, the second fills the sized array and returns the written length,
				// and the last resize trims to it.
				size = crypto.signDetached(buf, 0, (buf != null) ? buf.length : 0, result, 0, size);
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[size], false, true);
				size = crypto.signDetached(buf, 0, (buf != null) ? buf.length : 0, result, 0, size);
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[size], false, true);
				i = 0;
			} finally {
				Object[] holder = new Object[1];
				holder[0] = crypto;
				SBUtils.freeAndNil(holder);
				crypto = (TElPublicKeyCrypto) holder[0];
				byte[][] bufHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(bufHolder, 0);
				byte[][] bufRef = bufHolder;
				bufRef[0] = buf;
				SBUtils.releaseArray(bufRef);
				buf = bufRef[0];
			}
			return result;
		} else {
			// Saving without a signing certificate fails here, before any signature is made.
			throw new EElAttrCertificateError("No signing certificate specified", 37633);
		}
	}

	/**
	 * Saves the certificate to a tag
	 *
	 * @param Tag The tag to save the certificate to
	 */
	protected final void saveToTag(TElASN1ConstrainedTag Tag) {
		TElASN1ConstrainedTag subC = null;
		TElASN1SimpleTag subS = null;
		SBUtils.checkLicenseKey();

		((TElASN1CustomTag) (Tag)).setTagId((byte) 48);
		subC = (TElASN1ConstrainedTag) (Tag.getField(Tag.addField(true)));
		// The cert info must be written into subC first, because createSignature signs the
		// encoding of exactly this subtree.
		super.FCertInfo.saveToTag(subC);
		super.FSignatureValue = createSignature(subC);
		subC = (TElASN1ConstrainedTag) (Tag.getField(Tag.addField(true)));
		super.FSignatureAlg.saveToTag(subC);
		// The third child is a simple tag with id 3, holding the signature wrapped by
		// acWriteBitString.
		subS = (TElASN1SimpleTag) (Tag.getField(Tag.addField(false)));
		((TElASN1CustomTag) subS).setTagId((byte) 3);
		subS.setContent(SBAttrCert.acWriteBitString(super.FSignatureValue));
	}

	/**
	 * Updates the AlgorithmIdentifier specified as a signature algorithm to the one selected by user
	 *
	 * @param Alg The signature algorithm to set
	 */
	protected final void setSignatureAlg(TElAlgorithmIdentifier Alg) {
		TElAlgorithmIdentifier tmp = null;
		// The previous outer algorithm is freed before being replaced.
		if (super.FSignatureAlg != null) {
			Object[] holder = new Object[1];
			holder[0] = super.FSignatureAlg;
			SBUtils.freeAndNil(holder);
			super.FSignatureAlg = (TElAlgorithmIdentifier) holder[0];
		}
		// Each field gets its own clone of Alg, so the two fields are separate objects and the
		// caller keeps its own Alg.
		super.FSignatureAlg = (TElAlgorithmIdentifier) (Alg.clone());
		// The old cert-info signature object is freed before the new clone is set; freeAndNil here
		// only clears the local tmp.
		if (super.FCertInfo.getSignature() != null) {
			tmp = super.FCertInfo.getSignature();
			Object[] holder = new Object[1];
			holder[0] = tmp;
			SBUtils.freeAndNil(holder);
			tmp = (TElAlgorithmIdentifier) holder[0];
		}
		super.FCertInfo.setSignature((TElAlgorithmIdentifier) (Alg.clone()));
	}

	/**
	 * Sets the certificate used to sign the attribute certificate
	 *
	 * @param Cert The certificate to set
	 */
	public final void setSigningCert(TElX509Certificate Cert) {
		int index = 0;
		int SigAlg = 0;

		Object placeholder = null;
		if (Cert != null) {
			// A private key is required because createSignature signs with this certificate's key
			// material.
			if (!Cert.getPrivateKeyExists()) {
				throw new EElAttrCertificateError("Signing certificate does not contain private key", 37634);
			}
			if (FSignCert != null) {
				Object[] holder = new Object[1];
				holder[0] = FSignCert;
				SBUtils.freeAndNil(holder);
				FSignCert = (TElX509Certificate) holder[0];
			}
			// A fresh instance filled by Cert.clone replaces any earlier copy.
			FSignCert = new TElX509Certificate(null);
			Cert.clone(FSignCert, true);
			// The issuer becomes one directory name taken from the signing certificate's subject
			// RDN (the signer issues the attribute certificate), replacing all earlier issuer names.
			super.FCertInfo.getIssuer().getIssuerName().clear();
			index = super.FCertInfo.getIssuer().getIssuerName().add();
			super.FCertInfo.getIssuer().getIssuerName().getName(index).getDirectoryName().assign(FSignCert.getSubjectRDN());
			super.FCertInfo.getIssuer().getIssuerName().getName(index).setNameType(TSBGeneralName.gnDirectoryName);
			// the signature algorithm follows from the key type and the preferred hash algorithm
			if (FSignCert.getPublicKeyAlgorithm() == 0) {
				if (FPreferredHashAlg >= 28929) {
					switch (FPreferredHashAlg) {

					case 28929:
						SigAlg = 3;
						break;
					case 28930:
						SigAlg = 2;
						break;
					case 28931:
						SigAlg = 1;
						break;
					case 28932:
						SigAlg = 8;
						break;
					case 28933:
						SigAlg = 9;
						break;
					case 28934:
						SigAlg = 10;
						break;
					case 28935:
						SigAlg = 7;
						break;
					case 28937:
						SigAlg = 13;
						break;
					case 28943:
						SigAlg = 48;
						break;
					case 28944:
						SigAlg = 50;
						break;
					case 28945:
						SigAlg = 51;
						break;
					case 28946:
						SigAlg = 49;
						break;
					case 28947:
						SigAlg = 62;
						break;
					case 28948:
						SigAlg = 63;
						break;
					case 28949:
						SigAlg = 64;
						break;
					case 28950:
						SigAlg = 65;
						break;
					case 28951:
						SigAlg = 66;
						break;
					case 28952:
						SigAlg = 67;
						break;
					case 28953:
						SigAlg = 68;
						break;
					case 28954:
						SigAlg = 69;
						break;
					default:
						SigAlg = 3;
					}
				} else {
					SigAlg = 3;
				}
			} else if (FSignCert.getPublicKeyAlgorithm() == 11) {
				SigAlg = 11;
			} else if (FSignCert.getPublicKeyAlgorithm() == 4) {
				if (FPreferredHashAlg >= 28929) {
					switch (FPreferredHashAlg) {

					case 28929:
						SigAlg = 5;
						break;
					case 28932:
						SigAlg = 35;
						break;
					case 28935:
						SigAlg = 34;
						break;
					case 28943:
						SigAlg = 60;
						break;
					case 28946:
						SigAlg = 61;
						break;
					case 28949:
						SigAlg = 86;
						break;
					case 28950:
						SigAlg = 87;
						break;
					default:
						SigAlg = 5;
					}
				} else {
					SigAlg = 5;
				}
			} else if (FSignCert.getPublicKeyAlgorithm() == 21) {
				if (FPreferredHashAlg >= 28929) {
					switch (FPreferredHashAlg) {

					case 28929:
						SigAlg = 15;
						break;
					case 28932:
						SigAlg = 18;
						break;
					case 28933:
						SigAlg = 19;
						break;
					case 28934:
						SigAlg = 20;
						break;
					case 28935:
						SigAlg = 17;
						break;
					case 28937:
						SigAlg = 32;
						break;
					case 28943:
						SigAlg = 56;
						break;
					case 28944:
						SigAlg = 58;
						break;
					case 28945:
						SigAlg = 59;
						break;
					case 28946:
						SigAlg = 57;
						break;
					case 28947:
						SigAlg = 78;
						break;
					case 28948:
						SigAlg = 79;
						break;
					case 28949:
						SigAlg = 80;
						break;
					case 28950:
						SigAlg = 81;
						break;
					case 28951:
						SigAlg = 82;
						break;
					case 28952:
						SigAlg = 83;
						break;
					case 28953:
						SigAlg = 84;
						break;
					case 28954:
						SigAlg = 85;
						break;
					default:
						SigAlg = 15;
					}
				} else {
					SigAlg = 15;
				}
			} else if (FSignCert.getPublicKeyAlgorithm() == 23) {
				SigAlg = 25;
			} else if (FSignCert.getPublicKeyAlgorithm() == 24) {
				SigAlg = 26;
			} else {
				// This throw comes after the stored certificate and the issuer have already been
				// replaced, but before the signature algorithm changes.
				throw new EElAttrCertificateError("Unsupported signing certificate type", 37635);
			}
			// The new identifier goes to setSignatureAlg, which keeps only clones of it.
			TElAlgorithmIdentifier Alg = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, SigAlg);
			setSignatureAlg(Alg);
			// Only when both the chosen algorithm and the certificate's key algorithm are PSS
			// identifiers do both signature fields take the certificate's PSS parameters,
			// replacing those from createByAlgorithm.
			if ((super.FSignatureAlg instanceof TElRSAPSSAlgorithmIdentifier) && (FSignCert.getPublicKeyAlgorithmIdentifier() instanceof TElRSAPSSAlgorithmIdentifier)) {
				super.FSignatureAlg.assign(FSignCert.getPublicKeyAlgorithmIdentifier());
				super.FCertInfo.getSignature().assign(FSignCert.getPublicKeyAlgorithmIdentifier());
			}
		} else {
			throw new EElAttrCertificateError("No signing certificate specified", 37633);
		}
	}

	/**
	 * Creates an instance of TElAttributeCertificateEx
	 *
	 */
	public TElAttributeCertificateEx() {
		super();
		FSignCert = null;
	}

	@Override
	public void Destroy() {
		// The signing copy is freed before the base class tears down the rest.
		Object[] holder = new Object[1];
		holder[0] = FSignCert;
		SBUtils.freeAndNil(holder);
		FSignCert = (TElX509Certificate) holder[0];
		super.Destroy();
	}

	/**
	 * Saves the certificate to a stream
	 *
	 * @param Strm The stream to save the certificate to
	 */
	public final void saveToStream(TElStream Strm) {
		Object placeholder = null;
		// The tag is freed in the finally block even when encoding or writing throws.
		TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
		try {
			saveToTag(Tag);
			Tag.saveToStream(Strm);
			int i = 0;
		} finally {
			Object[] holder = new Object[1];
			holder[0] = Tag;
			SBUtils.freeAndNil(holder);
			Tag = (TElASN1ConstrainedTag) holder[0];
		}
	}

	/**
	 * Saves the attribute certificate to a file
	 *
	 * @param Filename The name of the file to save to
	 */
	public final void saveToFile(String Filename) {
		Object placeholder = null;
		// The file stream is created with mode 65 and freed in the finally block even if saving
		// fails.
		TElFileStream F = new TElFileStream(Filename, 65);
		try {
			saveToStream(F);
			int i = 0;
		} finally {
			Object[] holder = new Object[1];
			holder[0] = F;
			SBUtils.freeAndNil(holder);
			F = (TElFileStream) holder[0];
		}
	}

	/**
	 * The certificate used for signing the attribute certificate
	 */
	public TElX509Certificate getSigningCert() {
		// Returns the internal copy, not the certificate given to setSigningCert, or null if none
		// was set.
		TElX509Certificate result = null;
		result = FSignCert;
		return result;
	}

	/**
	 * The preferred hash algorithm used for signing the certificate. Default is 28929
	 */
	public int getPreferredHashAlgorithm() {
		int result = 0;
		result = FPreferredHashAlg;
		return result;
	}

	/**
	 * No check is done; the value only matters at the next setSigningCert call.
	 */
	public void setPreferredHashAlgorithm(int value) {
		FPreferredHashAlg = value;
	}

	public static void fpc_init_typed_consts_helper() {
	}
}
