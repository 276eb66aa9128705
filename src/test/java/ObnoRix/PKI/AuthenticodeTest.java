package ObnoRix.PKI;

import static ObnoRix.PKI.CMSTest.bytes;
import static ObnoRix.PKI.CMSTest.stream;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.*;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.jupiter.api.Test;

/**
 * The Authenticode jobs through TElAuthenticodeManager. open checks the licence first and refuses
 * here, so the tests run the steps readStream runs after its check, in its order. Test data:
 * signed.exe is the 512-byte PE32 of pe() signed with osslsigncode 2.9 (EC P-256 keys): first
 * "Test signer", SHA-256, with an RFC 3161 timestamp by "Test TSA" at 1700000000, then nested
 * "Second signer", SHA-1, commercial.
 */
class AuthenticodeTest {
    static final String NO_HASH_ID = "Unsupported hash algorithm 0";

    /** A PE32 image with no sections: DOS header, PE header, optional header, zero padding. */
    static byte[] pe() {
        ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0, (byte) 'M').put(1, (byte) 'Z').putInt(0x3C, 0x40).putInt(0x40, 0x4550);
        b.putShort(0x44, (short) 0x14C).putShort(0x54, (short) 0xE0).putShort(0x56, (short) 0x102);
        b.putShort(0x58, (short) 0x10B).putInt(0x58 + 28, 0x400000).putInt(0x58 + 32, 0x1000).putInt(0x58 + 36, 0x200);
        b.putShort(0x58 + 48, (short) 4).putInt(0x58 + 56, 0x1000).putInt(0x58 + 60, 0x200);
        b.putShort(0x58 + 68, (short) 2).putInt(0x58 + 92, 16);
        return b.array();
    }

    static byte[] signedPE() throws Exception {
        try (InputStream in = AuthenticodeTest.class.getResourceAsStream("signed.exe")) {
            return in.readAllBytes();
        }
    }


    static int u32(TElStream s, long position) {
        byte[][] b = {new byte[4]};
        SBStreams.streamSetPosition(s, position);
        SBStreams.streamRead(s, b, 0, 4);
        return SBAuthenticode.bytesToUInt32(b[0], 0);
    }

    /**
     * open(Stream), then readStream's statements after its licence check, in order, up to
     * calcPadding; the caller runs the last step, calcStream.
     */
    static TElAuthenticodeManager openSteps(byte[] pe) {
        TElAuthenticodeManager m = new TElAuthenticodeManager();
        TElMemoryStream s = stream(pe);
        m.FStream = s;
        m.FStreamOwned = false;
        byte[][] b = {new byte[4]};
        if (SBStreams.streamSize(s) < 64)
            throw new EElAuthenticodeError(9219, "File size is too small, so it is not a correct EXE-file");
        SBStreams.streamRead(s, b, 0, 2);
        if (b[0][0] != 0x4D || b[0][1] != 0x5A)
            throw new EElAuthenticodeError(9220, "The file seems not to be a valid EXE-file as it doesn't contain a correct MZ stamp");
        m.FPEHeaderOffset = u32(s, 60);
        if (((m.FPEHeaderOffset + 160) & 0xffffffffL) > SBStreams.streamSize(s))
            throw new EElAuthenticodeError(9221, "PE header offset %d is greater then file size %d", m.FPEHeaderOffset + 160, (int) SBStreams.streamSize(s));
        if (u32(s, m.FPEHeaderOffset) != 0x4550)
            throw new EElAuthenticodeError(9221, "The file seems not to be a valid PE-file as it doesn't contain a correct PE stamp");
        SBStreams.streamSetPosition(s, SBStreams.streamPosition(s) + 20);
        SBStreams.streamRead(s, b, 0, 2);
        if (b[0][0] == 11 && b[0][1] == 2)
            m.FPEDelta64Bit = 16;
        m.FSpecifiedChecksum = u32(s, m.FPEHeaderOffset + 88);
        m.FPESignatureOffset = u32(s, m.FPEHeaderOffset + 152 + m.FPEDelta64Bit);
        m.FPESignatureSize = u32(s, m.FPEHeaderOffset + 156 + m.FPEDelta64Bit);
        if (m.FPESignatureOffset != 0) {
            if (m.FPESignatureSize == 0 || ((m.FPESignatureOffset + m.FPESignatureSize) & 0xffffffffL) > SBStreams.streamSize(s))
                throw new EElAuthenticodeError(9223, "Signature parameters are invalid");
            m.parseAuthenticode(Arrays.copyOfRange(pe, m.FPESignatureOffset, m.FPESignatureOffset + m.FPESignatureSize));
        }
        m.FReadOnly = m.FPESignatureOffset != 0 && ((m.FPESignatureOffset + m.FPESignatureSize) & 0xffffffffL) != SBStreams.streamSize(s);
        m.calcPadding();
        return m;
    }

    static String cn(TElX509Certificate c) {
        return c.getSubjectName().CommonName;
    }

    /** The PE checksum: 16-bit one's-complement sum of the file without its checksum field, plus the length. */
    static int peChecksum(byte[] pe) {
        long sum = 0;
        int at = SBAuthenticode.bytesToUInt32(pe, 0x3C) + 88;
        for (int i = 0; i < pe.length; i += 2) {
            if (i != at && i != at + 2) {
                sum += (pe[i] & 0xff) | (i + 1 < pe.length ? (pe[i + 1] & 0xff) << 8 : 0);
                sum = (sum & 0xffff) + (sum >>> 16);
            }
        }
        return (int) sum + pe.length;
    }

    // ---- open a PE file and list its signatures, signers and timestamps

    @Test
    void openListsSignaturesThenStopsAtTheFileDigest() throws Exception {
        TElAuthenticodeManager m = openSteps(signedPE());
        assertEquals(2, m.getSignatureCount());
        TElAuthenticodeSignature primary = m.getSignatures(0);
        TElAuthenticodeSignature nested = m.getSignatures(1);
        assertEquals("Test signer", cn(primary.getSigningCertificate()));
        assertEquals(TSBAuthenticodeDigestAlgorithm.acdSHA256, primary.getFileDigestAlgorithm());
        assertEquals("Second signer", cn(nested.getSigningCertificate()));
        assertNull(nested.getTimestamp());
        TElAuthenticodeTimestamp ts = primary.getTimestamp();
        assertEquals(TSBAuthenticodeTimestampType.actTrusted, ts.getTimestampType());
        assertEquals(new Date(1700000000000L), ts.getSigningTime());
        assertEquals("Test TSA", cn(ts.getSigningCertificate()));
        // the last step hashes the file for each signature's digest: the emptied table gives
        // hash id 0 for every digest, which is no hash, so open fails here
        EObnoRixError e = assertThrows(EObnoRixError.class, () -> m.calcStream(m.FStream));
        assertEquals(NO_HASH_ID, e.getMessage());
    }

    // ---- sign a PE file

    @Test
    void signingStopsAtTheFileDigestAndSaveWritesTheFileUnsigned() throws Exception {
        TElAuthenticodeManager m = openSteps(pe());
        m.calcStream(m.FStream);
        TElX509Certificate cert = CMSTest.party("EC", "Code signer", null, false, false).cert;
        EObnoRixError e = assertThrows(EObnoRixError.class, () -> m.addSignature(TSBAuthenticodeDigestAlgorithm.acdSHA256,
            cert, TSBAuthenticodeStatementType.acsIndividual, "Tiny", "http://example.com", true));
        assertEquals(NO_HASH_ID, e.getMessage());
        assertEquals(0, m.getSignatureCount());
        TElMemoryStream out = new TElMemoryStream();
        m.save(out);
        byte[] saved = bytes(out);
        assertEquals(peChecksum(pe()), SBAuthenticode.bytesToUInt32(saved, 0x40 + 88));
        Arrays.fill(saved, 0x40 + 88, 0x40 + 92, (byte) 0);
        assertArrayEquals(pe(), saved);
    }

    // ---- verify the signatures

    @Test
    void verifyChecksTheTimestampButNotTheFileDigest() throws Exception {
        TElAuthenticodeManager m = openSteps(signedPE());
        TElAuthenticodeTimestamp ts = m.getSignatures(0).getTimestamp();
        assertEquals(TSBAuthenticodeValidity.acvValid, ts.getValidity());
        assertArrayEquals(ts.getSignatureDigest(), ts.getActualDigest());
        assertThrows(EObnoRixError.class, () -> m.calcStream(m.FStream));
        assertEquals(NO_HASH_ID, assertThrows(EObnoRixError.class, m.getSignatures(0)::validate).getMessage());
    }

    // ---- reorder and remove signatures, save

    @Test
    void reorderRemoveAndSaveOnceOpenHasFailed() throws Exception {
        TElAuthenticodeManager m = openSteps(signedPE());
        assertThrows(EObnoRixError.class, () -> m.calcStream(m.FStream));
        // a caller that ignores open's error still holds the parsed signatures
        m.moveSignature(1, 0);
        TElMemoryStream out = new TElMemoryStream();
        m.save(out);
        TElAuthenticodeManager reopened = openSteps(bytes(out));
        assertThrows(EObnoRixError.class, () -> reopened.calcStream(reopened.FStream));
        assertEquals(2, reopened.getSignatureCount());
        assertEquals("Second signer", cn(reopened.getSignatures(0).getSigningCertificate()));
        assertEquals("Test signer", cn(reopened.getSignatures(1).getSigningCertificate()));

        // moved back, the file is again byte for byte the one osslsigncode wrote (checksum,
        // nesting and padding included)
        reopened.moveSignature(1, 0);
        out = new TElMemoryStream();
        reopened.save(out);
        assertArrayEquals(signedPE(), bytes(out));

        reopened.removeSignature(1);
        out = new TElMemoryStream();
        reopened.save(out);
        TElAuthenticodeManager one = openSteps(bytes(out));
        assertThrows(EObnoRixError.class, () -> one.calcStream(one.FStream));
        assertEquals(1, one.getSignatureCount());
        assertEquals("Test signer", cn(one.getSignatures(0).getSigningCertificate()));

        one.removeSignatures();
        out = new TElMemoryStream();
        one.save(out);
        byte[] stripped = bytes(out);
        // the base checksum is summed in the open step that failed, so the stripped file's
        // checksum is its length alone
        assertEquals(pe().length, SBAuthenticode.bytesToUInt32(stripped, 0x40 + 88));
        Arrays.fill(stripped, 0x40 + 88, 0x40 + 92, (byte) 0);
        assertArrayEquals(pe(), stripped);
    }

    // ---- rules

    @Test
    void openIsRefusedWithoutLicence() throws Exception {
        TElAuthenticodeManager m = new TElAuthenticodeManager();
        assertThrows(EElLicenseError.class, () -> m.open(stream(pe())));
        EElAuthenticodeError e = assertThrows(EElAuthenticodeError.class, () -> m.save(new TElMemoryStream()));
        assertEquals(SBAuthenticode.SB_AUTHENTICODE_ERROR_FILE_NOT_OPEN, e.getErrorCode());
    }

    @Test
    void nonPEIsRefusedAndTooSmallSignatureSectionIsCorrupt() throws Exception {
        // the MZ and PE stamp checks run only in readStream, after its licence check; the parser
        // of the signature section checks its size itself
        TElAuthenticodeManager m = openSteps(pe());
        EElAuthenticodeError e = assertThrows(EElAuthenticodeError.class, () -> m.parseAuthenticode(new byte[8]));
        assertEquals(SBAuthenticode.SB_AUTHENTICODE_ERROR_SIGNATURE_CORRUPTED, e.getErrorCode());
        assertEquals(SBAuthenticode.SAuthenticodeSignatureTooSmall, e.getMessage());

        // a nested signature that does not load (its content type made data) is dropped; the
        // primary one stays
        byte[] file = signedPE();
        byte[] nested = SBConstants.SB_OID_SPC_NESTED_SIGNATURE.value;
        byte[] signedData = PKCSObjectIdentifiers.signedData.getEncoded();
        int n = CMSTest.indexOf(file, nested);
        n += CMSTest.indexOf(Arrays.copyOfRange(file, n, file.length), signedData) + signedData.length - 1;
        file[n] = 1;
        TElAuthenticodeManager one = openSteps(file);
        assertEquals(1, one.getSignatureCount());
        assertEquals("Test signer", cn(one.getSignatures(0).getSigningCertificate()));
    }
}
