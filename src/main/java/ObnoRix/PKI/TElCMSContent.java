package ObnoRix.PKI;

import ObnoRix.Base.TElPKCS7ContentPart;
import ObnoRix.Base.TElPKCS7SignedAndEnvelopedData;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBPKCS7ContentType;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

/** The content of a CMS message: a list of sources (buffers or stream regions) read as one run of
 * bytes by position, with the encoding the content had in a loaded message. */
public class TElCMSContent extends TObject {
    protected final ArrayList<TElPKCS7ContentPart> FSources = new ArrayList<>();
    protected byte[] FRawContent = new byte[0];
    protected final ArrayList<TElCMSHash> FKnownHashes = new ArrayList<>();
    protected boolean FContentIsHash;

    public TElCMSContent() {
    }

    /** The content of a loaded message: the parts of its encapsulated content (of its encrypted
     * content for enveloped kinds), with the content octets as they were encoded. */
    public TElCMSContent(TElPKCS7SignedAndEnvelopedData Data) {
        // The encrypted-content parts are used only when there are no plain content parts.
        // FRawContent then stays empty.
        if (Data.getEncryptedContent() != null && Data.getContentPartCount() == 0 && Data.getEncryptedContent().getEncryptedContentPartCount() > 0) {
            for (int i = 0; i < Data.getEncryptedContent().getEncryptedContentPartCount(); i++) {
                FSources.add(Data.getEncryptedContent().getEncryptedContentPart(i));
            }
        } else {
            for (int i = 0; i < Data.getContentPartCount(); i++) {
                FSources.add(Data.getContentPart(i));
            }
            FRawContent = Data.getRawContent();
        }
    }

    /** Size bytes of Stream from Offset (Size < 0: to the end) as the only source. */
    public void init(TElStream Stream, long Offset, long Size) {
        clearSources();
        TElPKCS7ContentPart p = new TElPKCS7ContentPart();
        // A negative Size takes the stream up to its end.
        p.init(Stream, Offset, Size);
        FSources.add(p);
    }

    /** A copy of Size bytes of Buffer from StartIndex as the only source. */
    public void init(byte[] Buffer, int StartIndex, int Size) {
        clearSources();
        TElPKCS7ContentPart p = new TElPKCS7ContentPart();
        p.init(Buffer, StartIndex, Size);
        FSources.add(p);
    }

    private void clearSources() {
        FSources.clear();
        // The raw content describes a loaded message, so it no longer applies to a new source.
        FRawContent = new byte[0];
    }

    public int getSourceCount() {
        return FSources.size();
    }

    public TElPKCS7ContentPart getSource(int Index) {
        return FSources.get(Index);
    }

    /** Total size of the sources. */
    public long getSize() {
        long n = 0;
        for (TElPKCS7ContentPart p : FSources) {
            n += p.getSize();
        }
        return n;
    }

    /** Copies up to Count bytes of the content from Position into Buffer at Offset, across the
     * sources; returns the number copied (0 at the end). */
    public int read(byte[] Buffer, int Offset, int Count, long Position) {
        int done = 0;
        long start = 0;
        for (TElPKCS7ContentPart p : FSources) {
            long end = start + p.getSize();
            // Sources ending at or before the position are skipped, and the offset passed is
            // relative to the source's start. With sources of 10 and 20 bytes and Position 15, the
            // second is read from offset 5.
            if (done < Count && Position + done < end) {
                int r = p.read(Buffer, Offset + done, Count - done, Position + done - start);
                // A source returning nothing stops the read, and what was copied so far is
                // returned.
                if (r <= 0) {
                    break;
                }
                done += r;
            }
            start = end;
        }
        return done;
    }

    /** The content octets as they were encoded in the loaded message (for a constructed OCTET
     * STRING its inner elements); empty for content given by the caller. */
    public byte[] getRawContent() {
        return FRawContent.clone();
    }

    /** True when the content is a precomputed digest rather than the data; never set for content
     * made here, which always holds the data. */
    public boolean getContentIsHash() {
        return FContentIsHash;
    }

    /** Digests of the content already known (none for content made here). */
    public int getKnownHashCount() {
        return FKnownHashes.size();
    }

    public TElCMSHash getKnownHashes(int Index) {
        return FKnownHashes.get(Index);
    }
}
