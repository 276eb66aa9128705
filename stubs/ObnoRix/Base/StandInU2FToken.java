/* Stand-in for a USB FIDO U2F token (a device these machines lack), attached to StandInWinHID. It
   takes the 64-byte packets of the U2F HID framing (an initialisation packet with channel,
   command and length, then continuation packets numbered from 0), answers INIT, MSG, PING, WINK,
   LOCK and SYNC in the same framing, or ERROR with a U2F HID error code, and answers the raw U2F
   messages inside MSG: REGISTER (a new P-256 key, a random key handle, the registration signature
   by its self-signed attestation certificate), AUTHENTICATE (check-only, or a signature with a
   counter that grows) and VERSION. Keys, certificate and signatures come from BouncyCastle. Its
   user-presence button counts as pressed. */
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

final class StandInU2FToken {
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    static final int BROADCAST = -1;
    static final int MAX_MESSAGE = 57 + 128 * 59;
    static final int PING = 0x81, MSG = 0x83, LOCK = 0x84, INIT = 0x86, WINK = 0x88, SYNC = 0xBC, ERROR = 0xBF;
    static final int ERR_INVALID_CMD = 1, ERR_INVALID_PAR = 2, ERR_INVALID_LEN = 3, ERR_INVALID_SEQ = 4, ERR_CHANNEL_BUSY = 6;
    private final SecureRandom FRandom = new SecureRandom();
    private final ArrayDeque<byte[]> FOut = new ArrayDeque<>();
    private final HashSet<Integer> FChannels = new HashSet<>();
    /** Key handle (hex) -> {application parameter, private key}. */
    private final HashMap<String, Object[]> FKeys = new HashMap<>();
    private int FCounter;
    private int FLockCID;
    private long FLockUntil;
    /** The message being received: channel, command, length, next sequence number, data. */
    private int FCID, FCmd, FLength, FSeq;
    private ByteArrayOutputStream FData;
    private KeyPair FAttestationKey;
    private byte[] FAttestationCert;

    /** The next packet the token sends, or null. */
    byte[] poll() {
        return FOut.poll();
    }

    void write(byte[] P) {
        int cid = ByteBuffer.wrap(P).getInt(0);
        int cmd = P[4] & 0xFF;
        if ((cmd & 0x80) != 0) {
            int len = ((P[5] & 0xFF) << 8) | (P[6] & 0xFF);
            // An unfinished message stays here with no time limit and keeps other channels busy;
            // under U2F HID a device drops it after a timeout with ERR_MSG_TIMEOUT.
            if (FData != null && cid != FCID && cmd != INIT) {
                error(cid, ERR_CHANNEL_BUSY);
                return;
            }
            if (len > MAX_MESSAGE) {
                FData = null;
                error(cid, ERR_INVALID_LEN);
                return;
            }
            FCID = cid;
            FCmd = cmd;
            FLength = len;
            FSeq = 0;
            FData = new ByteArrayOutputStream();
            FData.write(P, 7, Math.min(len, 57));
        } else {
            if (FData == null || cid != FCID) {
                return;
            }
            if (cmd != FSeq++) {
                FData = null;
                error(cid, ERR_INVALID_SEQ);
                return;
            }
            FData.write(P, 5, Math.min(FLength - FData.size(), 59));
        }
        if (FData.size() == FLength) {
            byte[] d = FData.toByteArray();
            FData = null;
            execute(cid, FCmd, d);
        }
    }

    private void execute(int Cid, int Cmd, byte[] D) {
        if (Cmd == INIT) {
            init(Cid, D);
        } else if (!FChannels.contains(Cid)) {
            error(Cid, ERR_INVALID_PAR);
        } else if (FLockCID != 0 && FLockCID != Cid && System.currentTimeMillis() < FLockUntil) {
            error(Cid, ERR_CHANNEL_BUSY);
        } else if (Cmd == PING) {
            send(Cid, Cmd, D);
        } else if (Cmd == MSG) {
            send(Cid, Cmd, apdu(D));
        } else if (Cmd == WINK || Cmd == SYNC) {
            if (D.length != (Cmd == WINK ? 0 : 1)) {
                error(Cid, ERR_INVALID_LEN);
            } else {
                send(Cid, Cmd, D);
            }
        } else if (Cmd == LOCK) {
            if (D.length != 1 || (D[0] & 0xFF) > 10) {
                error(Cid, D.length != 1 ? ERR_INVALID_LEN : ERR_INVALID_PAR);
            } else {
                FLockCID = D[0] == 0 ? 0 : Cid;
                FLockUntil = System.currentTimeMillis() + 1000L * D[0];
                send(Cid, Cmd, new byte[0]);
            }
        } else {
            error(Cid, ERR_INVALID_CMD);
        }
    }

    /** On the broadcast channel a new channel is allocated; on an allocated one it stays. The
        answer: nonce, channel, U2F HID version 2, device version 1.0.0, capabilities wink and lock. */
    private void init(int Cid, byte[] Nonce) {
        if (Nonce.length != 8) {
            error(Cid, ERR_INVALID_LEN);
            return;
        }
        int cid = Cid;
        if (Cid == BROADCAST) {
            do {
                cid = FRandom.nextInt();
            } while (cid == 0 || cid == BROADCAST || FChannels.contains(cid));
            FChannels.add(cid);
        } else if (!FChannels.contains(Cid)) {
            error(Cid, ERR_INVALID_PAR);
            return;
        }
        send(Cid, INIT, ByteBuffer.allocate(17).put(Nonce).putInt(cid).put(new byte[]{2, 1, 0, 0, 3}).array());
    }

    private void error(int Cid, int Code) {
        send(Cid, ERROR, new byte[]{(byte) Code});
    }

    /** An initialisation packet with up to 57 bytes of data, then continuation packets of 59. */
    private void send(int Cid, int Cmd, byte[] D) {
        int off = Math.min(D.length, 57);
        FOut.add(ByteBuffer.allocate(64).putInt(Cid).put((byte) Cmd).putShort((short) D.length).put(D, 0, off).array());
        for (int seq = 0; off < D.length; seq++) {
            int n = Math.min(D.length - off, 59);
            FOut.add(ByteBuffer.allocate(64).putInt(Cid).put((byte) seq).put(D, off, n).array());
            off += n;
        }
    }

    /** A raw U2F request (CLA 0, INS, P1, P2, then 0 and a 2-byte length before the data); the
        answer ends in its status word. */
    private byte[] apdu(byte[] A) {
        if (A.length < 4 || A.length > 4 && (A.length < 7 || A[4] != 0 || A.length < 7 + (((A[5] & 0xFF) << 8) | (A[6] & 0xFF)))) {
            return sw(0x6700);
        }
        if (A[0] != 0) {
            return sw(0x6E00);
        }
        byte[] d = A.length > 4 ? Arrays.copyOfRange(A, 7, 7 + (((A[5] & 0xFF) << 8) | (A[6] & 0xFF))) : new byte[0];
        try {
            switch (A[1]) {
                case 1:
                    return d.length == 64 ? register(Arrays.copyOf(d, 32), Arrays.copyOfRange(d, 32, 64)) : sw(0x6700);
                case 2:
                    return d.length > 64 && d.length == 65 + (d[64] & 0xFF) ? authenticate(A[2], d) : sw(0x6700);
                case 3:
                    return d.length == 0 ? concat("U2F_V2".getBytes(), sw(0x9000)) : sw(0x6700);
                default:
                    return sw(0x6D00);
            }
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    private byte[] register(byte[] Challenge, byte[] Application) throws Exception {
        if (FAttestationKey == null) {
            FAttestationKey = newKey();
            X500Name name = new X500Name("CN=U2F token stand-in attestation");
            FAttestationCert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(FRandom.nextInt() & 0x7FFFFFFF),
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 3650L * 86400000L), name,
                FAttestationKey.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(FAttestationKey.getPrivate())).getEncoded();
        }
        // Registers at once; a real token answers 0x6985 (conditions not satisfied) until its
        // button is touched.
        KeyPair k = newKey();
        byte[] pub = ((org.bouncycastle.jce.interfaces.ECPublicKey) k.getPublic()).getQ().getEncoded(false);
        byte[] handle = new byte[64];
        FRandom.nextBytes(handle);
        FKeys.put(Hex.toHexString(handle), new Object[]{Application, k.getPrivate()});
        byte[] sig = sign(FAttestationKey.getPrivate(), new byte[1], Application, Challenge, handle, pub);
        return concat(new byte[]{5}, pub, new byte[]{64}, handle, FAttestationCert, sig, sw(0x9000));
    }

    /** P1 7 checks the key handle only (0x6985 when it is this token's for the application), P1 3
        signs application, presence flag, counter and challenge. */
    private byte[] authenticate(byte P1, byte[] D) throws Exception {
        byte[] app = Arrays.copyOfRange(D, 32, 64);
        Object[] key = FKeys.get(Hex.toHexString(Arrays.copyOfRange(D, 65, D.length)));
        if (key == null || !Arrays.equals((byte[]) key[0], app) || P1 != 3 && P1 != 7) {
            return sw(0x6A80);
        }
        if (P1 == 7) {
            return sw(0x6985);
        }
        // Signs without waiting for a touch; a real token answers 0x6985 to P1 3 until its button
        // is pressed.
        byte[] head = ByteBuffer.allocate(5).put((byte) 1).putInt(++FCounter).array();
        return concat(head, sign((PrivateKey) key[1], app, head, Arrays.copyOf(D, 32)), sw(0x9000));
    }

    private static KeyPair newKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    private static byte[] sign(PrivateKey Key, byte[]... Parts) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA", BC);
        s.initSign(Key);
        for (byte[] p : Parts) {
            s.update(p);
        }
        return s.sign();
    }

    private static byte[] sw(int Status) {
        return new byte[]{(byte) (Status >> 8), (byte) Status};
    }

    private static byte[] concat(byte[]... Parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : Parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }
}
