/*
 * Holds an optional validity, an optional subject, a public key info and an extension set, and
 * converts them to and from an ASN.1 SEQUENCE whose elements carry context tags [4], [5], [6] and
 * [9]. saveToTag writes each present part in that order, encoding it normally and then retagging
 * it. loadFromTag walks the fields by tag, so it does not enforce input order and skips unknown
 * tags. The public key info and extensions are created by the constructor and filled in place,
 * while validity and subject stay null until set or loaded. Destroy frees every part the template
 * holds, including objects passed in through the setters.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCertificateExtensions;
import ObnoRix.Base.TElExtensionReader;
import ObnoRix.Base.TElExtensionWriter;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TSBBaseObject;

public class TElCertTemplate extends TSBBaseObject
{
	TElRelativeDistinguishedName FSubject;

	/**
	 * Created by the constructor and never replaced; loadFromTag fills this same object.
	 */
	TElPublicKeyInfo FSubjectPublicKeyInfo;

	/**
	 * Null means no [4] element is written.
	 */
	TElOptionalValidity FValidity;

	TElCertificateExtensions FExtensions;

	static {
		fpc_init_typed_consts_helper();
	}

	public final TElRelativeDistinguishedName getSubject() {
		TElRelativeDistinguishedName result = null;
		result = FSubject;
		return result;
	}

	/**
	 * The template takes this object as its own: Destroy frees it, so the caller must not free it
	 * as well.
	 */
	public final void setSubject(TElRelativeDistinguishedName Value) {
		FSubject = Value;
	}

	public final TElOptionalValidity getValidity() {
		TElOptionalValidity result = null;
		result = FValidity;
		return result;
	}

	public final void setValidity(TElOptionalValidity Value) {
		FValidity = Value;
	}

	public final TElPublicKeyInfo getSubjectPublicKeyInfo() {
		TElPublicKeyInfo result = null;
		result = FSubjectPublicKeyInfo;
		return result;
	}

	final TElCertificateExtensions getCertificateExtensions() {
		TElCertificateExtensions result = null;
		result = FExtensions;
		return result;
	}

	public TElCertTemplate() {
		super();
		
		FSubject = null;
		FValidity = null;
		FSubjectPublicKeyInfo = new TElPublicKeyInfo();
		FExtensions = new TElCertificateExtensions();
	}
	
	public void Destroy() {
		if (FSubject != null) {
			Object[] subjectRef = new Object[] { FSubject };
			SBUtils.freeAndNil(subjectRef);
			FSubject = (TElRelativeDistinguishedName)subjectRef[0];
		}
		if (FValidity != null) {
			Object[] validityRef = new Object[] { FValidity };
			SBUtils.freeAndNil(validityRef);
			FValidity = (TElOptionalValidity)validityRef[0];
		}
		Object[] keyInfoRef = new Object[] { FSubjectPublicKeyInfo };
		SBUtils.freeAndNil(keyInfoRef);
		FSubjectPublicKeyInfo = (TElPublicKeyInfo)keyInfoRef[0];
		Object[] extensionsRef = new Object[] { FExtensions };
		SBUtils.freeAndNil(extensionsRef);
		FExtensions = (TElCertificateExtensions)extensionsRef[0];
		super.Destroy();
	}

	public final void saveToTag(TElASN1ConstrainedTag Tag) {
		byte[] buf = new byte[0];
		TElASN1ConstrainedTag t = null;
		TElASN1SimpleTag simpleTag = null;
		TElExtensionWriter Writter = null;
		
		((TElASN1CustomTag)Tag).setTagId((byte)0x30);
		// A null validity or subject is left out entirely rather than written as an empty element.
		if (FValidity != null) {
			t = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
			FValidity.saveToTag(t);
			((TElASN1CustomTag)t).setTagId((byte)0xa4);
		}

		if (FSubject != null) {
			t = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
			FSubject.saveToTag(t);
			((TElASN1CustomTag)t).setTagId((byte)0xa5);
		}

		// The public key info is always written, so its [6] element appears even when nothing was
		// loaded into it.
		t = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
		FSubjectPublicKeyInfo.saveToTag(t);
		((TElASN1CustomTag)t).setTagId((byte)0xa6);
		Writter = new TElExtensionWriter(FExtensions, false);
		try {
			simpleTag = ((TElASN1SimpleTag)Tag.getField(Tag.addField(false)));
			((TElASN1CustomTag)simpleTag).setWriteHeader(false);
			// writeExtensions returns a full SEQUENCE encoding, which becomes the raw content of
			// this headerless field; overwriting only the one-byte tag keeps the length octets,
			// e.g. 30 0C ... becomes A9 0C ....
			buf  = Writter.writeExtensions();
			try {
				// replace the outer SEQUENCE tag with the [9] context tag
				buf[0] = (byte)0xa9;
				simpleTag.setContent(buf);
			} finally {
				byte[][] bufRef = new byte[][] { buf };
				SBUtils.releaseArray(bufRef);
				buf = bufRef[0];
			}

		} finally {
			Object[] writterRef = new Object[] { Writter };
			SBUtils.freeAndNil(writterRef);
			Writter = (TElExtensionWriter)writterRef[0];
		}

	}

	public final void loadFromTag(TElASN1ConstrainedTag Tag) {
		byte[] oid = new byte[0],
		value = new byte[0];
		TElExtensionReader reader = null;
		TElASN1ConstrainedTag ext = null,
							t = null;
		TElASN1CustomTag tag = null;
		TElASN1SimpleTag simpleTag = null;
		boolean critical;
		int i, j, last, extLast;
		critical = false;
		// At most nine fields are accepted, and ten or more reject the whole template.
		if ((Tag.getCount() < 0) || (Tag.getCount() >= 10)) {
			throw new EElCertificateRequestError("Control attribute values is corrupted");
		}

		last = Tag.getCount() - 1;
		i = -1;
		if (last >= 0)
			do {
				i++;
				tag = Tag.getField(i);
				switch (tag.getTagId() & 0xFF) {
					case 0xa4:
						// A new object is created for every [4] or [5] element seen, so a repeated
						// tag leaves the last one in place.
						FValidity = new TElOptionalValidity();
						FValidity.loadFromTag((TElASN1ConstrainedTag)tag);
						break;
					case 0xa5:
						FSubject = new TElRelativeDistinguishedName();
						// saveToTag retags the Name SEQUENCE to [5], so its type is not checked
						FSubject.loadFromTag((TElASN1ConstrainedTag)tag, true);
						break;
					case 0xa6:
						// Loaded into the object made by the constructor, unlike validity and
						// subject.
						FSubjectPublicKeyInfo.loadFromTag((TElASN1ConstrainedTag)tag);
						break;
					case 0xa9:
						ext = (TElASN1ConstrainedTag)tag;
						// Existing extensions are cleared so that the loaded set replaces them
						// instead of merging with them.
						FExtensions.clearExtensions();
						reader = new TElExtensionReader(FExtensions, false);
						try {
							extLast = ext.getCount() - 1;
							j = -1;
							if (extLast >= 0)
								do {
									j++;
									t = (TElASN1ConstrainedTag)ext.getField(j);
									if (!((TElASN1CustomTag)t).checkType((byte)0x30, true) || t.getCount() < 2) {
										throw new EElCertificateRequestError("Control attribute values is corrupted");
									}

									// Each extension must be OID, optional BOOLEAN critical, OCTET
									// STRING value; a missing critical flag means non-critical,
									// as in plain X.509.
									simpleTag = ((TElASN1SimpleTag)t.getField(0));
									if (!((TElASN1CustomTag)simpleTag).checkType((byte)6, false)) {
										throw new EElCertificateRequestError("Control attribute values is corrupted");
									}

									oid = simpleTag.getContent();
									try {
										simpleTag = ((TElASN1SimpleTag)t.getField(1));
										// With the fields OID and OCTET STRING only, field 1 is
										// not BOOLEAN, so critical stays false and field 1 is used
										// as the value.
										critical = false;
										if (((TElASN1CustomTag)simpleTag).checkType((byte)1, false)) {
											critical = SBASN1Tree.asn1ReadBoolean(simpleTag);
											simpleTag = ((TElASN1SimpleTag)t.getField(2));
										}
										if (simpleTag == null || !((TElASN1CustomTag)simpleTag).checkType((byte)4, false)) {
											throw new EElCertificateRequestError("Control attribute values is corrupted");
										}

										value = simpleTag.getContent();
										try {
											reader.parseExtension(oid, critical, value);
										} finally {
											byte[][] valueRef = new byte[][] { value };
											SBUtils.releaseArray(valueRef);
											value = valueRef[0];
										}

									} finally {
										// The oid and value arrays are released in finally blocks,
										// so each pass clears them even when parsing throws.
										byte[][] oidRef = new byte[][] { oid };
										SBUtils.releaseArray(oidRef);
										oid = oidRef[0];
									}

								} while (j < extLast);

						} finally {
							Object[] readerRef = new Object[] { reader };
							SBUtils.freeAndNil(readerRef);
							reader = (TElExtensionReader)readerRef[0];
						}

						break;
				}
			} while (i < last);

	}

	/**
	 * Returns the template's own extension set, so changes made to it are written by the next
	 * saveToTag.
	 */
	public final TElCertificateExtensions getExtensions() {
		TElCertificateExtensions result = null;
		result = null;
		result =getCertificateExtensions();
		return result;
	}

	public static void fpc_init_typed_consts_helper() {}
}
