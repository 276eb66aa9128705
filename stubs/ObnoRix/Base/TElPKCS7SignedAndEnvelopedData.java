/* Stand-in for ObnoRix.Base.TElPKCS7SignedAndEnvelopedData (absent here): the body of a PKCS#7 /
   CMS message, read and written through the tag classes of this package. One object serves the
   three kinds a TElPKCS7Message holds (its content type says which is read or written):
   SignedData (version, signers, certificates, CRLs and OCSP responses, encapsulated content as a
   list of parts), EnvelopedData (version, recipients, encrypted content) and PKCS#7
   SignedAndEnvelopedData (all of these, the content encrypted). Of SignedData the encodings as
   read (or as preSerialize made them) are kept: the encapsulated content, which save writes back
   unchanged while the parts still hold the same content, and the certificate and revocation
   fields, written back unchanged while the storages hold the same items. */
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.freepascal.rtl.TObject;

public class TElPKCS7SignedAndEnvelopedData extends TObject implements IElPKCS7SignedDataCommon {
    protected TSBPKCS7ContentType FKind = TSBPKCS7ContentType.ctData;
    protected int FVersion;
    protected final ArrayList<TElPKCS7Signer> FSigners = new ArrayList<>();
    protected final ArrayList<TElPKCS7Recipient> FRecipients = new ArrayList<>();
    protected final TElMemoryCertStorage FCertificates = new TElMemoryCertStorage(null);
    protected final TElMemoryCRLStorage FCRLs = new TElMemoryCRLStorage();
    protected final TElOCSPResponseStorage FOCSPs = new TElOCSPResponseStorage();
    protected byte[] FContentType = new byte[0];
    protected final ArrayList<TElPKCS7ContentPart> FContentParts = new ArrayList<>();
    protected final TElPKCS7EncryptedContent FEncryptedContent = new TElPKCS7EncryptedContent();
    protected boolean FIsMultipart;
    protected boolean FPreserveCachedContent;
    protected boolean FUseUndefSize;
    protected boolean FUseImplicitContent;
    /** EncapsulatedContentInfo = prefix, raw content (the content octets of eContent), postfix;
        null when none is kept. Valid while the parts hold FCachedContentSize bytes (none:
        FCachedDetached). */
    protected byte[][] FCachedContent;
    protected long FCachedContentSize;
    protected boolean FCachedDetached;
    /** The [0] certificates / [1] crls field as read or preSerialized, with its items' encodings. */
    protected byte[] FCachedCertificates;
    protected ArrayList<byte[]> FCachedCertificateList;
    protected byte[] FCachedCRLs;
    protected ArrayList<byte[]> FCachedCRLList;

    public TElPKCS7SignedAndEnvelopedData() {
    }

    public int getVersion() {
        return FVersion;
    }

    public void setVersion(int Value) {
        FVersion = Value;
    }

    // ---- signers ----

    public int getSignerCount() {
        return FSigners.size();
    }

    public TElPKCS7Signer getSigner(int Index) {
        return FSigners.get(Index);
    }

    public int addSigner() {
        FSigners.add(new TElPKCS7Signer());
        return FSigners.size() - 1;
    }

    public void removeSigner(int Index) {
        FSigners.remove(Index);
    }

    // ---- recipients ----

    public int getRecipientCount() {
        return FRecipients.size();
    }

    public TElPKCS7Recipient getRecipient(int Index) {
        return FRecipients.get(Index);
    }

    public int addRecipient() {
        FRecipients.add(new TElPKCS7Recipient());
        return FRecipients.size() - 1;
    }

    public void removeRecipient(int Index) {
        FRecipients.remove(Index);
    }

    public TElPKCS7EncryptedContent getEncryptedContent() {
        return FEncryptedContent;
    }

    // ---- certificates and revocation data ----

    public TElMemoryCertStorage getCertificates() {
        return FCertificates;
    }

    public TElMemoryCRLStorage getCRLs() {
        return FCRLs;
    }

    public TElOCSPResponseStorage getOCSPs() {
        return FOCSPs;
    }

    // ---- encapsulated content (SignedData) ----

    /** eContentType (OID content octets). */
    public byte[] getContentType() {
        return SBUtils.cloneArray(FContentType);
    }

    public void setContentType(byte[] Value) {
        FContentType = SBUtils.cloneArray(Value);
    }

    /** The content was read as a constructed OCTET STRING (in several parts). */
    public boolean getIsMultipart() {
        return FIsMultipart;
    }

    /** With Preserve, changing the parts keeps the encapsulated content as read or
        preSerialized: it is still written as it was while the parts hold as many bytes (the
        caller puts the same content back). Without, any change drops it. */
    public void setPreserveCachedContent(boolean Value) {
        FPreserveCachedContent = Value;
    }

    public int getContentPartCount() {
        return FContentParts.size();
    }

    public TElPKCS7ContentPart getContentPart(int Index) {
        return FContentParts.get(Index);
    }

    public int addContentPart() {
        partsChanged();
        FContentParts.add(new TElPKCS7ContentPart());
        return FContentParts.size() - 1;
    }

    public void clearContentParts() {
        partsChanged();
        FContentParts.clear();
    }

    private void partsChanged() {
        if (!FPreserveCachedContent) {
            FCachedContent = null;
        }
    }

    /** The whole content, all parts one after the other. */
    public byte[] getContent() {
        return joinParts(FContentParts);
    }

    /** The content octets of eContent as they are written (what getEnvelopedContentPrefix and
        getEnvelopedContentPostfix enclose): for content kept as read, the octets read (for a
        constructed OCTET STRING its inner elements); empty when none is kept. */
    public byte[] getRawContent() {
        return cachedContent() == null ? new byte[0] : FCachedContent[1].clone();
    }

    public byte[] getEnvelopedContentPrefix() {
        return encapsulatedContent()[0].clone();
    }

    public byte[] getEnvelopedContentPostfix() {
        return encapsulatedContent()[2].clone();
    }

    /** The [0] certificates field as save writes it (empty without certificates). */
    public byte[] getEncodedCertificates() {
        return encodedList(0xA0, certificateList(), FCachedCertificates, FCachedCertificateList);
    }

    /** The [1] crls field (CRLs, then OCSP responses) as save writes it (empty without any). */
    public byte[] getEncodedCRLs() {
        return encodedList(0xA1, revocationList(), FCachedCRLs, FCachedCRLList);
    }

    /** Fixes the encodings save will write and the archival values read: with SerializeContent
        the encapsulated content is encoded anew from the parts, with SerializeCerts the
        certificate and revocation fields from the storages. */
    public void preSerialize(boolean SerializeContent, boolean SerializeCerts) {
        if (SerializeContent) {
            FCachedContent = encodeEncapsulatedContent();
            FCachedContentSize = partsSize();
            FCachedDetached = FContentParts.isEmpty();
        }
        if (SerializeCerts) {
            FCachedCertificateList = certificateList();
            FCachedCertificates = encodedList(0xA0, FCachedCertificateList, null, null);
            FCachedCRLList = revocationList();
            FCachedCRLs = encodedList(0xA1, FCachedCRLList, null, null);
        }
    }

    // ---- encoding helpers ----

    private long partsSize() {
        long n = 0;
        for (TElPKCS7ContentPart p : FContentParts) {
            n += p.getSize();
        }
        return n;
    }

    static byte[] joinParts(ArrayList<TElPKCS7ContentPart> Parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TElPKCS7ContentPart p : Parts) {
            SBPKCS7.write(out, p.toBuffer());
        }
        return out.toByteArray();
    }

    private byte[][] cachedContent() {
        if (FCachedContent != null && FCachedContentSize == partsSize() && FCachedDetached == FContentParts.isEmpty()) {
            return FCachedContent;
        }
        return null;
    }

    private byte[][] encapsulatedContent() {
        byte[][] c = cachedContent();
        return c != null ? c : encodeEncapsulatedContent();
    }

    /** EncapsulatedContentInfo { eContentType, [0] eContent OPTIONAL } from the parts, split as
        prefix, content octets of eContent, postfix. eContent is one OCTET STRING for one part,
        a constructed one holding an OCTET STRING per part for several, or (implicit content)
        the parts themselves, which then hold an encoded element. */
    private byte[][] encodeEncapsulatedContent() {
        byte[] oid = SBASN1.writeOID(FContentType);
        boolean u = FUseUndefSize;
        if (FContentParts.isEmpty()) {
            return new byte[][]{TElPKCS7Message.element(0x30, oid, u), new byte[0], new byte[0]};
        }
        byte[] raw = getContent();
        byte[] eHead = new byte[0];
        byte[] eTail = new byte[0];
        if (!FUseImplicitContent && FContentParts.size() == 1) {
            eHead = SBASN1.header(0x04, raw.length);
        } else if (!FUseImplicitContent) {
            raw = TElPKCS7Message.writeOctets(FContentParts);
            eHead = u ? TElPKCS7Message.undefHeader(0x24) : SBASN1.header(0x24, raw.length);
            eTail = u ? new byte[2] : eTail;
        }
        long eLen = eHead.length + raw.length + eTail.length;
        byte[] a0Head = u ? TElPKCS7Message.undefHeader(0xA0) : SBASN1.header(0xA0, eLen);
        byte[] seqHead = u ? TElPKCS7Message.undefHeader(0x30) : SBASN1.header(0x30, oid.length + a0Head.length + eLen);
        return new byte[][]{SBUtils.sbConcatMultipleArrays(new byte[][]{seqHead, oid, a0Head, eHead}), raw,
            SBUtils.sbConcatArrays(eTail, new byte[u ? 4 : 0])};
    }

    private ArrayList<byte[]> certificateList() {
        ArrayList<byte[]> list = new ArrayList<>();
        for (int i = 0; i < FCertificates.getCount(); i++) {
            list.add(TElAbstractCRL.certDER(FCertificates.getCertificate(i)));
        }
        return list;
    }

    private ArrayList<byte[]> revocationList() {
        ArrayList<byte[]> list = new ArrayList<>();
        for (int i = 0; i < FCRLs.getCount(); i++) {
            list.add(FCRLs.getCRL(i).FData.clone());
        }
        for (int i = 0; i < FOCSPs.getCount(); i++) {
            list.add(FOCSPs.getResponse(i).encodeRevocationInfo());
        }
        return list;
    }

    /** The field kept for CachedList while Items are the same; else [Tag] holding Items (empty
        for no items). */
    private static byte[] encodedList(int Tag, ArrayList<byte[]> Items, byte[] Cached, ArrayList<byte[]> CachedList) {
        if (Cached != null && CachedList.size() == Items.size()) {
            boolean same = true;
            for (int i = 0; i < Items.size(); i++) {
                same &= Arrays.equals(Items.get(i), CachedList.get(i));
            }
            if (same) {
                return Cached.clone();
            }
        }
        if (Items.isEmpty()) {
            return new byte[0];
        }
        return SBASN1.writePrimitive((byte) Tag, SBUtils.sbConcatMultipleArrays(Items.toArray(new byte[0][])));
    }

    /** SET of the signers' digest algorithms, each once. */
    private byte[] digestAlgorithms() {
        ArrayList<byte[]> algs = new ArrayList<>();
        for (TElPKCS7Signer s : FSigners) {
            byte[] a = SBPKCS7Utils.writeAlgorithmIdentifier(s.FDigestAlgorithm, s.FDigestAlgorithmParams, false);
            boolean known = false;
            for (byte[] b : algs) {
                known |= Arrays.equals(a, b);
            }
            if (!known) {
                algs.add(a);
            }
        }
        return SBASN1.writeSet(algs.toArray(new byte[0][]));
    }

    private byte[] signerInfos() {
        byte[][] items = new byte[FSigners.size()][];
        for (int i = 0; i < items.length; i++) {
            items[i] = SBPKCS7.encodeSignerInfo(FSigners.get(i), true);
        }
        return SBASN1.writeSet(items);
    }

    private byte[] recipientInfos() {
        byte[][] items = new byte[FRecipients.size()][];
        for (int i = 0; i < items.length; i++) {
            items[i] = FRecipients.get(i).encode();
        }
        return SBASN1.writeSet(items);
    }

    /** The body of the message of the kind FKind. */
    byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SBPKCS7.write(out, SBASN1.writeInteger(FVersion, (byte) 2));
        switch (FKind) {
            case ctSignedData: {
                SBPKCS7.write(out, digestAlgorithms());
                byte[][] c = encapsulatedContent();
                SBPKCS7.write(out, c[0]);
                SBPKCS7.write(out, c[1]);
                SBPKCS7.write(out, c[2]);
                SBPKCS7.write(out, getEncodedCertificates());
                SBPKCS7.write(out, getEncodedCRLs());
                SBPKCS7.write(out, signerInfos());
                break;
            }
            case ctEnvelopedData:
                SBPKCS7.write(out, recipientInfos());
                SBPKCS7.write(out, FEncryptedContent.encode(FUseUndefSize));
                break;
            case ctSignedAndEnvelopedData:
                SBPKCS7.write(out, recipientInfos());
                SBPKCS7.write(out, digestAlgorithms());
                SBPKCS7.write(out, FEncryptedContent.encode(FUseUndefSize));
                SBPKCS7.write(out, getEncodedCertificates());
                SBPKCS7.write(out, getEncodedCRLs());
                SBPKCS7.write(out, signerInfos());
                break;
            default:
                throw new EObnoRixError("Unsupported PKCS#7 content type " + FKind);
        }
        return TElPKCS7Message.element(0x30, out.toByteArray(), FUseUndefSize);
    }

    // ---- reading ----

    /** Reads the body Tag (loaded from Buffer) as FKind; false when it is no such structure. */
    boolean load(TElASN1CustomTag Tag, byte[] Buffer) {
        if (!Tag.checkType((byte) 0x30, true)) {
            return false;
        }
        TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) Tag;
        if (seq.getCount() < 3 || !seq.getField(0).checkType((byte) 2, false)) {
            return false;
        }
        FVersion = new java.math.BigInteger(((TElASN1SimpleTag) seq.getField(0)).getContent()).intValue();
        int i = 1;
        switch (FKind) {
            case ctSignedData:
                if (!seq.getField(1).checkType((byte) 0x31, true) || !loadEncapsulatedContent(seq.getField(2), Buffer)) {
                    return false;
                }
                i = 3;
                break;
            case ctEnvelopedData:
                if (seq.getField(i).checkType((byte) 0xA0, true)) {
                    i++; // originatorInfo
                }
                if (i + 1 >= seq.getCount() || !loadRecipients(seq.getField(i)) || !FEncryptedContent.load(seq.getField(i + 1))) {
                    return false;
                }
                return true; // unprotectedAttrs, if any, are not kept
            case ctSignedAndEnvelopedData:
                if (seq.getCount() < 5 || !loadRecipients(seq.getField(1)) || !seq.getField(2).checkType((byte) 0x31, true)
                        || !FEncryptedContent.load(seq.getField(3))) {
                    return false;
                }
                i = 4;
                break;
            default:
                return false;
        }
        if (i < seq.getCount() && seq.getField(i).checkType((byte) 0xA0, true)) {
            loadCertificates((TElASN1ConstrainedTag) seq.getField(i), Buffer);
            i++;
        }
        if (i < seq.getCount() && seq.getField(i).checkType((byte) 0xA1, true)) {
            loadRevocationInfo((TElASN1ConstrainedTag) seq.getField(i), Buffer);
            i++;
        }
        if (i != seq.getCount() - 1 || !seq.getField(i).checkType((byte) 0x31, true)) {
            return false;
        }
        TElASN1ConstrainedTag set = (TElASN1ConstrainedTag) seq.getField(i);
        for (int k = 0; k < set.getCount(); k++) {
            TElPKCS7Signer signer = new TElPKCS7Signer();
            if (SBPKCS7.processSignerInfo(set.getField(k), signer) != 0) {
                return false;
            }
            FSigners.add(signer);
        }
        return true;
    }

    private boolean loadRecipients(TElASN1CustomTag Tag) {
        if (!Tag.checkType((byte) 0x31, true)) {
            return false;
        }
        TElASN1ConstrainedTag set = (TElASN1ConstrainedTag) Tag;
        for (int k = 0; k < set.getCount(); k++) {
            TElPKCS7Recipient r = new TElPKCS7Recipient();
            if (r.load(set.getField(k))) {
                FRecipients.add(r); // other kinds of RecipientInfo are not kept
            }
        }
        return true;
    }

    private boolean loadEncapsulatedContent(TElASN1CustomTag Tag, byte[] Buffer) {
        if (!Tag.checkType((byte) 0x30, true)) {
            return false;
        }
        TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) Tag;
        if (seq.getCount() < 1 || seq.getCount() > 2 || !seq.getField(0).checkType((byte) 6, false)) {
            return false;
        }
        FContentType = ((TElASN1SimpleTag) seq.getField(0)).getContent();
        FContentParts.clear();
        int start = seq.getTagOffset();
        int end = start + seq.getTagSize();
        int rawStart = end;
        int rawEnd = end;
        if (seq.getCount() == 2) {
            if (!seq.getField(1).checkType((byte) 0xA0, true) || ((TElASN1ConstrainedTag) seq.getField(1)).getCount() != 1) {
                return false;
            }
            TElASN1CustomTag e = ((TElASN1ConstrainedTag) seq.getField(1)).getField(0);
            if ((e.getTagId() & 0xdf) == 0x04) {
                if (!TElPKCS7Message.readOctets(e, FContentParts)) {
                    return false;
                }
                FIsMultipart = e.getIsConstrained();
                int[] h = TElASN1CustomTag.readHeader(Buffer, e.getTagOffset(), Buffer.length);
                rawStart = e.getTagOffset() + h[1];
                rawEnd = e.getTagOffset() + e.getTagSize() - (h[2] < 0 ? 2 : 0);
            } else {
                FUseImplicitContent = true;
                rawStart = e.getTagOffset();
                rawEnd = rawStart + e.getTagSize();
                TElPKCS7ContentPart p = new TElPKCS7ContentPart();
                p.init(Buffer, rawStart, e.getTagSize());
                FContentParts.add(p);
            }
        }
        FCachedContent = new byte[][]{Arrays.copyOfRange(Buffer, start, rawStart), Arrays.copyOfRange(Buffer, rawStart, rawEnd),
            Arrays.copyOfRange(Buffer, rawEnd, end)};
        FCachedContentSize = partsSize();
        FCachedDetached = FContentParts.isEmpty();
        return true;
    }

    private static byte[] slice(byte[] Buffer, TElASN1CustomTag Tag) {
        return Arrays.copyOfRange(Buffer, Tag.getTagOffset(), Tag.getTagOffset() + Tag.getTagSize());
    }

    /** X.509 certificates go to the storage; other certificate kinds are not kept. */
    private void loadCertificates(TElASN1ConstrainedTag Tag, byte[] Buffer) {
        FCachedCertificates = slice(Buffer, Tag);
        FCachedCertificateList = new ArrayList<>();
        for (int k = 0; k < Tag.getCount(); k++) {
            byte[] der = slice(Buffer, Tag.getField(k));
            FCachedCertificateList.add(der);
            if (Tag.getField(k).checkType((byte) 0x30, true)) {
                TElX509Certificate cert = new TElX509Certificate(null);
                cert.loadFromBuffer(der);
                FCertificates.add(cert, false);
            }
        }
    }

    /** CRLs and OCSP responses ([1] { id-ri-ocsp-response, OCSPResponse }, RFC 5940) go to
        their storages; other kinds are not kept. */
    private void loadRevocationInfo(TElASN1ConstrainedTag Tag, byte[] Buffer) {
        FCachedCRLs = slice(Buffer, Tag);
        FCachedCRLList = new ArrayList<>();
        for (int k = 0; k < Tag.getCount(); k++) {
            TElASN1CustomTag f = Tag.getField(k);
            byte[] der = slice(Buffer, f);
            FCachedCRLList.add(der);
            if (f.checkType((byte) 0x30, true)) {
                TElAbstractCRL crl = new TElAbstractCRL(null);
                if (crl.loadFromBuffer(der, 0, der.length) == 0) {
                    FCRLs.add(crl);
                }
            } else if (f.checkType((byte) 0xA1, true) && ((TElASN1ConstrainedTag) f).getCount() == 2
                    && ((TElASN1ConstrainedTag) f).getField(0).checkType((byte) 6, false)
                    && SBUtils.compareContent(((TElASN1SimpleTag) ((TElASN1ConstrainedTag) f).getField(0)).getContent(),
                        TByteArrayConst.assign(SBOCSPCommon.SB_OID_OCSP_RESPONSE))) {
                byte[] resp = slice(Buffer, ((TElASN1ConstrainedTag) f).getField(1));
                TElOCSPResponse r = new TElOCSPResponse();
                try {
                    r.load(resp, 0, resp.length);
                    FOCSPs.add(r);
                } catch (RuntimeException e) {
                    // a response that cannot be read is not kept
                }
            }
        }
    }
}
