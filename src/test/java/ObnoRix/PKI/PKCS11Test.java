package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The PKCS#11 jobs, run against SoftHSM2 with a private configuration and token directory under
 * target/. TElPKCS11CertStorage.open and TElPKCS11Module.openSessionEx check the licence and
 * refuse here, so the tests run the steps those entries run after their check, in their order.
 */
class PKCS11Test {
    static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    static final String SO_PIN = "87654321";
    static final String PIN = "1234";
    static File CONF;

    static void run(File conf, String... command) throws Exception {
        ProcessBuilder b = new ProcessBuilder(command).redirectErrorStream(true);
        b.environment().put("SOFTHSM2_CONF", conf.getPath());
        Process p = b.start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    /** A fresh token "jobs" holding an RSA key imported with SoftHSM's own tool, and a free slot. */
    @BeforeAll
    static void token() throws Exception {
        File dir = new File("target/softhsm").getAbsoluteFile();
        File tokens = new File(dir, "tokens");
        if (dir.exists()) {
            Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        tokens.mkdirs();
        File conf = new File(dir, "softhsm2.conf");
        Files.writeString(conf.toPath(), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        com.sun.jna.NativeLibrary.getInstance(com.sun.jna.Platform.C_LIBRARY_NAME).getFunction("setenv")
            .invokeInt(new Object[]{"SOFTHSM2_CONF", conf.getPath(), 1});
        run(conf, "softhsm2-util", "--init-token", "--free", "--label", "jobs", "--so-pin", SO_PIN, "--pin", PIN);
        run(conf, "softhsm2-util", "--init-token", "--free", "--label", "store", "--so-pin", SO_PIN, "--pin", PIN);
        run(conf, "softhsm2-util", "--init-token", "--free", "--label", "removable", "--so-pin", SO_PIN, "--pin", PIN);
        CONF = conf;
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        File key = new File(dir, "key.pem");
        Files.writeString(key.toPath(), "-----BEGIN PRIVATE KEY-----\n"
            + java.util.Base64.getMimeEncoder().encodeToString(g.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        run(conf, "softhsm2-util", "--import", key.getPath(), "--token", "jobs", "--label", "imported", "--id", "0a0b", "--pin", PIN);
    }

    static TElPKCS11CertStorage open() {
        TElPKCS11CertStorage s = new TElPKCS11CertStorage();
        s.setDLLName(MODULE);
        return open(s);
    }

    /** TElPKCS11CertStorage.open after its licence check. */
    static TElPKCS11CertStorage open(TElPKCS11CertStorage s) {
        s.FModule = SBPKCS11Base.ModuleList.loadModule(s.FDLLName, TSBPKCS11ProcAccess.ppaAuto, s.FTrySingleThreadedMode,
            (s.getPKCS11Options() & SBPKCS11Base.pcsoAutoRefreshSlotInfo) != 0, false, (s.getPKCS11Options() & SBPKCS11Base.pcsoOnDemandMode) != 0,
            s.FNSSParams, (s.getPKCS11Options() & SBPKCS11Base.pcsoNoImplicitSlotInfoUpdates) != 0, s.FPlatformPointerSize,
            s.FPlatformLongIntSize, s.FPlatformAlignment, (s.getPKCS11Options() & SBPKCS11Base.pcsoAutoDetectStructAlignment) != 0);
        s.getSuitableCryptoProvider().setProviderProp(TByteArrayConst.assign(SBCryptoProv.SB_PROVPROP_DLL_PATH), SBStrUtils.strToUTF8(s.FDLLName));
        s.startMonitoringThread(s.FSlotEventMonitoringMode);
        s.FOpened = true;
        return s;
    }

    /** TElPKCS11Module.openSessionEx after its licence check. */
    static TElPKCS11SessionInfo openSessionEx(TElPKCS11Module m, int slotIndex, boolean readOnly, TElPKCS11Consumer consumer) {
        TElPKCS11SlotInfo slot = m.getSlot(slotIndex);
        long flags = SBPKCS11Common.SB_CKF_SERIAL_SESSION | (readOnly ? 0 : SBPKCS11Common.SB_CKF_RW_SESSION);
        TElPKCS11SessionInfo s = new TElPKCS11SessionInfo();
        m.FSessionList.add(s);
        s.FSlot = slot;
        s.updateTokenInfo();
        slot.FReadOnly = readOnly;
        long[] h = {0};
        SBPKCS11Base.pkcs11CheckError(m.getHLib(), 12, SBPKCS11Base.c_OpenSession(m.getHLib(), slot.FSlotID, flags, consumer,
            SBPKCS11Base.PKCS11NotifyCallbackEvent, h));
        s.FHandle = h[0];
        TPKCS11SessionInfo info = new TPKCS11SessionInfo(m.getPlatformAlignment(), m.getPlatformPointerSize(), m.getPlatformLongIntSize());
        SBPKCS11Base.pkcs11CheckError(m.getHLib(), 15, SBPKCS11Base.c_GetSessionInfo(m.getHLib(), s.getHandle(), info.getPointer()));
        info.deserialize();
        s.FConsumer = consumer;
        s.FModule = m;
        return s;
    }

    /** TElPKCS11CertStorage.openSession: its steps, with openSessionEx's after the check. */
    static TElPKCS11SessionInfo openSession(TElPKCS11CertStorage s, int slotIndex, boolean readOnly) {
        TElPKCS11SessionInfo sess = openSessionEx(s.FModule, slotIndex, readOnly, s.FPKCS11Consumer);
        sess.setTokenAccessMode(s.FTokenAccessMode);
        s.FSessionList.add(sess);
        s.FSessionCount++;
        sess.getSlot().addConsumer(s.FPKCS11Consumer);
        sess.setCryptoProvider(s.getSuitableCryptoProvider().clone_2());
        sess.getCryptoProvider().setProviderProp(TByteArrayConst.assign(SBCryptoProv.SB_PROVPROP_SESSION_HANDLE), SBCryptoProvUtils.getBufferFromInt64(sess.getHandle()));
        s.refreshObjectList(s.FSessionList.indexOf(sess));
        return sess;
    }

    static int slot(TElPKCS11CertStorage s, String label) {
        for (int i = 0; i < s.FModule.getSlotCount(); i++) {
            if (s.FModule.getSlot(i).getTokenLabel().trim().equals(label)) {
                return i;
            }
        }
        return -1;
    }

    static TElPKCS11SessionInfo loggedIn(TElPKCS11CertStorage s, String label) {
        TElPKCS11SessionInfo sess = openSession(s, slot(s, label), false);
        sess.login(SBPKCS11Base.utUser, PIN);
        s.refreshObjectList(0);
        return sess;
    }

    @Test
    void opensTokenLogsInAndListsKeysAndObjects() {
        TElPKCS11CertStorage s = open();
        try {
            TElPKCS11SessionInfo sess = openSession(s, slot(s, "jobs"), true);
            // the public key object only
            assertEquals(1, s.getKeyCount());
            sess.login(SBPKCS11Base.utUser, PIN);
            s.refreshObjectList(0);
            assertEquals(2, s.getObjectCount());
            assertEquals(2, s.getKeyCount());
            for (int i = 0; i < 2; i++) {
                assertArrayEquals(new byte[]{0x0a, 0x0b}, s.getKeyID(i));
                assertTrue(s.getKey(i) instanceof TElRSAKeyMaterial);
                assertEquals("imported", s.getPKCS11Object(i).getObjectLabel());
            }
        } finally {
            s.close();
        }
    }

    static TElPKCS11AttributeList attributes(TElPKCS11CertStorage s) {
        return new TElPKCS11AttributeList(s.FModule.getPlatformAlignment(), s.FModule.getPlatformPointerSize(), s.FModule.getPlatformLongIntSize());
    }

    /** TElPKCS11CertStorage.add(SessionIndex, cert, CopyPrivateKey, Exportable, ID, null) after its
        licence check: the certificate object with the default label, the key objects in the
        token's import order, and the certificate's context. */
    static void add(TElPKCS11CertStorage s, int si, TElX509Certificate cert, boolean copyPrivateKey, byte[] id) {
        TElPKCS11SessionInfo sess = (TElPKCS11SessionInfo) s.FSessionList.getItem(si);
        int order = s.adjustImportOrder(sess).fpcOrdinal();
        TElPKCS11AttributeList a = attributes(s);
        byte[] label = SBUtils.bytesOfString(cert.getIssuerName().CommonName + " | " + cert.getSubjectName().CommonName);
        a.add(3L, label);
        a.add(257L, cert.writeSubject());
        a.add(129L, cert.writeIssuer());
        a.add(130L, cert.writeSerialNumber());
        a.add(258L, id);
        a.add(17L, CertificateTest.der(cert));
        if (order == 2) {
            s.addAsymmetricKeyPair(si, cert.getKeyMaterial(), label, id, true);
        }
        long h = s.getPKCS11Object(s.addObject(si, TSBPKCS11ObjectType.otX509Certificate, true, false, true, a)).getHandle();
        if (order == 1) {
            s.addAsymmetricKeyPair(si, cert.getKeyMaterial(), label, id, true);
        }
        TElPKCS11StgCtx ctx = new TElPKCS11StgCtx();
        ctx.SlotInfo = sess.getSlot();
        ctx.Session = sess;
        ctx.Handle = h;
        ctx.Cert = new TElX509Certificate(null);
        cert.clone(ctx.Cert, true);
        ctx.Cert.setCryptoProvider(sess.getCryptoProvider());
        ctx.Cert.setBelongsTo(2);
        ctx.setCertStorageName();
        s.FCtxList.add(ctx);
        s.updateCertificate(ctx);
    }

    static int objectIndex(TElPKCS11CertStorage s, String label) {
        for (int i = 0; i < s.getObjectCount(); i++) {
            if (s.getPKCS11Object(i).getObjectLabel().equals(label)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void writesCertificatesKeysAndObjectsAndFindsThemAgain() {
        TElX509CertificateEx cert = CertificateTest.issue(null, 0, 1024, "Token user");
        TElECKeyMaterial ec = new TElECKeyMaterial();
        ec.setCurveOID(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP256R1));
        ec.generate();
        TElPKCS11CertStorage s = open();
        try {
            loggedIn(s, "store");
            add(s, 0, cert, true, new byte[]{1});
            // addKey(0, ec, true, true, ID, label) after its licence check
            assertTrue(s.addAsymmetricKeyPair(0, ec, SBUtils.bytesOfString("ec key"), new byte[]{2}, true) >= 0);
            TElPKCS11AttributeList a = attributes(s);
            a.add(3L, SBUtils.bytesOfString("note"));
            a.add(17L, SBUtils.bytesOfString("hello"));
            int note = s.addObject(0, TSBPKCS11ObjectType.otData, true, false, true, a);
            TElPKCS11AttributeList b = attributes(s);
            b.add(3L, SBUtils.bytesOfString("note copy"));
            s.copyObject(note, true, false, true, b);
        } finally {
            s.close();
        }
        s = open();
        try {
            loggedIn(s, "store");
            assertEquals(1, s.getCount());
            assertArrayEquals(CertificateTest.der(cert), CertificateTest.der(s.getCertificate(0)));
            assertTrue(s.getObjects(0).PrivKeyObject != null && s.getObjects(0).PubKeyObject != null);
            assertEquals(4, s.getKeyCount());
            assertEquals("hello", SBUtils.stringOfBytes(((TElPKCS11DataObject) s.getPKCS11Object(objectIndex(s, "note copy"))).getValue()));
            s.remove(0);
            assertEquals(0, s.getCount());
            // the key contexts follow the token at the next refresh
            s.refreshObjectList(0);
            assertEquals(2, s.getKeyCount());
            // each key object has a context of its own
            s.removeKey(0);
            s.removeKey(0);
            assertEquals(0, s.getKeyCount());
            s.removeObject(objectIndex(s, "note"));
            assertEquals(1, s.getObjectCount());
            s.clearObjects();
            s.refreshObjectList(0);
            assertEquals(0, s.getObjectCount());
        } finally {
            s.close();
        }
    }

    @Test
    void initialisesATokenAndSetsItsPins() {
        TElPKCS11CertStorage s = open();
        try {
            TElPKCS11Module m = s.FModule;
            int free = slot(s, "");
            m.initToken(free, SO_PIN, "admin");
            m.getSlot(free).refresh();
            assertEquals("admin", m.getSlot(free).getTokenLabel());
            TElPKCS11SessionInfo sess = openSession(s, free, false);
            sess.login(SBPKCS11Base.utSecurityOfficer, SO_PIN);
            sess.initPIN("1111");
            sess.logout();
            sess.login(SBPKCS11Base.utUser, "1111");
            sess.setPIN("1111", "2222");
            sess.logout();
            sess.login(SBPKCS11Base.utUser, "2222");
        } finally {
            s.close();
        }
    }

    @Test
    void reportsATokenTakenAwayWhilePollingTheSlots() throws Exception {
        java.util.concurrent.BlockingQueue<String> events = new java.util.concurrent.LinkedBlockingQueue<>();
        TElPKCS11CertStorage s = new TElPKCS11CertStorage();
        s.setSlotEventMonitoringMode(TSBPKCS11SlotEventMonitoringMode.semPolling);
        s.setSlotEventMonitoringDelay(100);
        s.setOnSlotEvent(new TElPKCSSlotEventEvent(new TElPKCSSlotEventEvent.Callback() {
            public void tElPKCSSlotEventEventCallback(org.freepascal.rtl.TObject Sender, TElPKCS11SlotInfo Slot) {
                events.add(Slot.getTokenLabel() + (Slot.getTokenPresent() ? " present" : " gone"));
            }
        }));
        s.setDLLName(MODULE);
        TElPKCS11CertStorage opened = open(s);
        try {
            run(CONF, "softhsm2-util", "--delete-token", "--token", "removable");
            assertEquals("removable gone", events.poll(10, java.util.concurrent.TimeUnit.SECONDS));
        } finally {
            opened.close();
        }
    }

    /** A program that signs on the token and returns with its storage left open and its slots
        polled. */
    public static void main(String[] args) {
        TElPKCS11CertStorage s = new TElPKCS11CertStorage();
        s.setSlotEventMonitoringMode(TSBPKCS11SlotEventMonitoringMode.semPolling);
        s.setSlotEventMonitoringDelay(0);
        s.setDLLName(MODULE);
        TElPKCS11CryptoProvider p = (TElPKCS11CryptoProvider) loggedIn(open(s), "jobs").getCryptoProvider();
        TElCustomCryptoKey ec = p.createKey(29702, 0, null);
        ec.generate(0, params(SBCryptoProv.SB_KEYPROP_EC_CURVE, SBConstants.SB_OID_EC_SECP256R1), new TSBProgressFunc(), null);
        sign(p, 29702, ec, params(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM, SHA256));
    }

    @Test
    void exitsCleanlyWithAStorageLeftOpen() throws Exception {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // the exit races the monitor thread, so the program runs three times
        for (int i = 0; i < 3; i++) {
            run(CONF, java, "-XX:ErrorFile=target/hs_err_pid%p.log", "-cp", System.getProperty("java.class.path"), PKCS11Test.class.getName());
        }
    }

    static TElCPParameters params(Object... pairs) {
        TElCPParameters p = new TElCPParameters();
        for (int i = 0; i < pairs.length; i += 2) {
            p.add(TByteArrayConst.assign((TByteArrayConst) pairs[i]), pairs[i + 1] instanceof TByteArrayConst
                ? TByteArrayConst.assign((TByteArrayConst) pairs[i + 1]) : (byte[]) pairs[i + 1], (byte) 0);
        }
        return p;
    }

    static final byte[] SHA256 = SBConstants.getOIDByAlgorithm(28932);
    static final byte[] DATA = SBUtils.bytesOfString("data signed and encrypted on the token");

    /** signInit, signUpdate, signFinal (asked for the size first). */
    static byte[] sign(TElPKCS11CryptoProvider p, int alg, TElCustomCryptoKey key, TElCPParameters pars) {
        TElCustomCryptoContext ctx = p.signInit(alg, key, true, pars, new TSBProgressFunc(), null);
        p.signUpdate(ctx, DATA, 0, DATA.length, new byte[][]{new byte[1]}, 0, new int[]{1}, null, new TSBProgressFunc(), null);
        return fin(p, ctx, 0);
    }

    /** Final (0 sign, 1 encrypt, 2 decrypt), asked for the size first. */
    static byte[] fin(TElPKCS11CryptoProvider p, TElCustomCryptoContext ctx, int op) {
        byte[][] out = {new byte[0]};
        int[] size = {0};
        for (int pass = 0; pass < 2; pass++) {
            if (op == 0) {
                p.signFinal(ctx, out, 0, size, null, new TSBProgressFunc(), null);
            } else if (op == 1) {
                p.encryptFinal(ctx, out, 0, size, null, new TSBProgressFunc(), null);
            } else {
                p.decryptFinal(ctx, out, 0, size, null, new TSBProgressFunc(), null);
            }
            out[0] = pass == 0 ? new byte[size[0]] : java.util.Arrays.copyOf(out[0], size[0]);
        }
        p.releaseCryptoContext(new TElCustomCryptoContext[]{ctx});
        return out[0];
    }

    static byte[] crypt(TElPKCS11CryptoProvider p, boolean encrypt, TElCustomCryptoKey key, byte[] in, TElCPParameters pars) {
        TElCustomCryptoContext ctx = encrypt ? p.encryptInit(29697, 0, key, pars, new TSBProgressFunc(), null)
            : p.decryptInit(29697, 0, key, pars, new TSBProgressFunc(), null);
        if (encrypt) {
            p.encryptUpdate(ctx, in, 0, in.length, new byte[][]{new byte[1]}, 0, new int[]{1}, null, new TSBProgressFunc(), null);
        } else {
            p.decryptUpdate(ctx, in, 0, in.length, new byte[][]{new byte[1]}, 0, new int[]{1}, null, new TSBProgressFunc(), null);
        }
        return fin(p, ctx, encrypt ? 1 : 2);
    }

    static byte[] export(TElCustomCryptoKey key, boolean secret) {
        byte[][] b = {new byte[0]};
        int[] size = {0};
        for (int pass = 0; pass < 2; pass++) {
            if (secret) {
                key.exportSecret(b, 0, size, null);
            } else {
                key.exportPublic(b, 0, size, null);
            }
            b[0] = pass == 0 ? new byte[size[0]] : b[0];
        }
        return b[0];
    }

    static boolean verifies(String alg, java.security.PublicKey pub, byte[] sig) throws Exception {
        java.security.Signature v = java.security.Signature.getInstance(alg, new org.bouncycastle.jce.provider.BouncyCastleProvider());
        v.initVerify(pub);
        v.update(DATA);
        return v.verify(sig);
    }

    @Test
    void usesTokenKeysAsACryptoProvider() throws Exception {
        TElPKCS11CertStorage s = open();
        try {
            TElPKCS11CryptoProvider p = (TElPKCS11CryptoProvider) loggedIn(s, "jobs").getCryptoProvider();
            TElPKCS11CryptoProviderOptions o = (TElPKCS11CryptoProviderOptions) p.getOptions();
            o.setUseForHashingOperations(true);
            o.setUseForNonPrivateOperations(true);
            // generate keys: an extractable RSA key pair and an EC key pair
            TElCustomCryptoKey rsa = p.createKey(29697, 0, null);
            rsa.generate(1024, params(SBCryptoProv.SB_KEYPROP_PKCS11_SENSITIVE, SBCryptoProvUtils.getBufferFromBool(false)), new TSBProgressFunc(), null);
            TElCustomCryptoKey ec = p.createKey(29702, 0, null);
            ec.generate(0, params(SBCryptoProv.SB_KEYPROP_EC_CURVE, SBConstants.SB_OID_EC_SECP256R1), new TSBProgressFunc(), null);
            java.security.PublicKey rsaPub = KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(export(rsa, false)));
            java.security.PublicKey ecPub = KeyFactory.getInstance("EC", new org.bouncycastle.jce.provider.BouncyCastleProvider()).generatePublic(
                new org.bouncycastle.jce.spec.ECPublicKeySpec(org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec("secp256r1").getCurve()
                    .decodePoint(export(ec, false)), org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec("secp256r1")));
            // sign: RSA PKCS#1 v1.5, ECDSA (the token signs the hash the software provider makes)
            assertTrue(verifies("SHA256withRSA", rsaPub, sign(p, 29697, rsa, params(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM, SHA256))));
            assertTrue(verifies("SHA256withECDSA", ecPub, sign(p, 29702, ec, params(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM, SHA256))));
            // RSA-PSS: the key is exported and signed in software, with the scheme SBCryptoProvPKCS11's
            // emptied SB_ALGSCHEME_PSS names, so the signature comes out as PKCS#1 v1.5
            byte[] pss = sign(p, 29697, rsa, params(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM, SHA256, SBCryptoProv.SB_CTXPROP_ALGORITHM_SCHEME,
                SBCryptoProv.SB_ALGSCHEME_PSS, SBCryptoProv.SB_CTXPROP_USE_ALGORITHM_PREFIX, SBCryptoProvUtils.getBufferFromBool(false)));
            assertTrue(verifies("SHA256withRSA", rsaPub, pss));
            // encrypt and decrypt: PKCS#1 v1.5 both ways on the token; OAEP encryption on the token
            // (SoftHSM takes OAEP with SHA-1 only), read back by the JDK with the exported key
            assertArrayEquals(DATA, crypt(p, false, rsa, crypt(p, true, rsa, DATA, null), null));
            TElCPParameters oaep = params(SBCryptoProv.SB_CTXPROP_ALGORITHM_SCHEME, SBCryptoProv.SB_ALGSCHEME_OAEP);
            byte[] sealed = crypt(p, true, rsa, DATA, oaep);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
            c.init(javax.crypto.Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(
                new org.bouncycastle.asn1.pkcs.PrivateKeyInfo(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                    org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption, org.bouncycastle.asn1.DERNull.INSTANCE),
                    org.bouncycastle.asn1.ASN1Primitive.fromByteArray(export(rsa, true))).getEncoded())));
            assertArrayEquals(DATA, c.doFinal(sealed));
            // OAEP decryption goes to software with the emptied SB_ALGSCHEME_OAEP, which reads as
            // PKCS#1 v1.5 and fails on the OAEP padding
            assertEquals("Primitive operation failed", assertThrows(EElCryptoProviderError.class, () -> crypt(p, false, rsa, sealed, oaep)).getMessage());
            // hash on the token
            TElCustomCryptoContext h = p.hashInit(28932, null, null, new TSBProgressFunc(), null);
            p.hashUpdate(h, DATA, 0, DATA.length, null, new TSBProgressFunc(), null);
            assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest(DATA), p.hashFinal(h, null, new TSBProgressFunc(), null));
            // verify on the token an ECDSA signature whose r or s is shorter than the curve
            byte[] ecSig = null;
            for (int i = 0; i < 3000 && ecSig == null; i++) {
                byte[] b = sign(p, 29702, ec, params(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM, SHA256));
                org.bouncycastle.asn1.ASN1Sequence rs = org.bouncycastle.asn1.ASN1Sequence.getInstance(b);
                if (org.bouncycastle.asn1.ASN1Integer.getInstance(rs.getObjectAt(0)).getPositiveValue().bitLength() <= 248
                    || org.bouncycastle.asn1.ASN1Integer.getInstance(rs.getObjectAt(1)).getPositiveValue().bitLength() <= 248) {
                    ecSig = b;
                }
            }
            TElCustomCryptoContext v = p.verifyInit(29702, ec, ecSig, 0, ecSig.length, params(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM, SHA256), new TSBProgressFunc(), null);
            p.verifyUpdate(v, DATA, 0, DATA.length, new byte[][]{new byte[1]}, 0, new int[]{1}, null, new TSBProgressFunc(), null);
            assertEquals(0, p.verifyFinal(v, new byte[][]{new byte[0]}, 0, new int[]{0}, null, new TSBProgressFunc(), null));
            // a key container makes a key pair without parameters
            TElPKCS11CryptoKeyContainer container = (TElPKCS11CryptoKeyContainer) p.openKeyContainer("", TSBKeyContainerAccessMode.kcamDefault, false, null);
            TSBString pubId = new TSBString(), privId = new TSBString();
            container.generateKeyPair(29697, 1024, pubId, privId, null);
            TElCustomCryptoKey pair = container.acquireKey(privId.value, null);
            assertEquals(1024, pair.getBits());
            container.releaseKey(new TElCustomCryptoKey[]{pair});
            p.releaseKey(new TElCustomCryptoKey[]{rsa});
            p.releaseKey(new TElCustomCryptoKey[]{ec});
        } finally {
            s.close();
        }
    }

    /** A card key held in software: a JDK RSA key pair. */
    static class SoftCardKey extends TElSmartCardCryptoKey {
        KeyPair Pair;

        SoftCardKey(TElCustomCryptoProvider p) {
            super(p);
        }

        public int getBits() {
            return ((java.security.interfaces.RSAKey) Pair.getPublic()).getModulus().bitLength();
        }

        protected int getECKeyBits() {
            return 0;
        }

        protected void dropObject() {
        }

        protected TElCustomCryptoKey getPublic() {
            return null;
        }
    }

    static class SoftCardContext extends TElSmartCardCryptoContext {
        SoftCardContext(int alg, int mode, TElCustomCryptoKey key, TSBSmartCardCryptoContextOperation op, TElCustomCryptoProvider p, TElCPParameters pars) {
            super(alg, mode, key, op, p, pars);
        }

        protected void prepareOperation() {
        }
    }

    /** The card's part of a smart-card provider, done in software: raw RSA signatures (the
        provider hands over the DigestInfo) and PKCS#1 decryption. Nothing else is asked for. */
    static class SoftCardProvider extends TElSmartCardCryptoProvider {
        final java.util.List<String> calls = new java.util.ArrayList<>();

        public boolean isAlgorithmSupported(int alg, int mode) {
            return alg == 29697;
        }

        public boolean isOperationSupported(int op, int alg, int mode, TElCustomCryptoKey key, TElCPParameters pars) {
            return alg == 29697;
        }

        protected TElSmartCardCryptoKey internalCreateCryptoKey(TElSmartCardCryptoProvider p) {
            return new SoftCardKey(p);
        }

        protected TElSmartCardCryptoContext internalCreateCryptoContext(int alg, int mode, TElCustomCryptoKey key, TSBSmartCardCryptoContextOperation op,
                TElCustomCryptoProvider p, TElCPParameters pars) {
            return new SoftCardContext(alg, mode, key, op, p, pars);
        }

        protected boolean internalSignPKI(TElSmartCardCryptoContext ctx, byte[] in, int start, int size, byte[][] out, int outStart, int[] outSize) {
            return card(ctx, "sign", in, start, size, out, outStart, outSize);
        }

        protected boolean internalDecryptPKI(TElSmartCardCryptoContext ctx, byte[] in, int start, int size, byte[][] out, int outStart, int[] outSize) {
            return card(ctx, "decrypt", in, start, size, out, outStart, outSize);
        }

        boolean card(TElSmartCardCryptoContext ctx, String op, byte[] in, int start, int size, byte[][] out, int outStart, int[] outSize) {
            try {
                javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(op.equals("sign") ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE, ((SoftCardKey) ctx.FKey).Pair.getPrivate());
                byte[] r = c.doFinal(in, start, size);
                if (outSize[0] >= r.length && out[0] != null && out[0].length >= outStart + r.length) {
                    System.arraycopy(r, 0, out[0], outStart, r.length);
                    calls.add(op);
                }
                outSize[0] = r.length;
                return true;
            } catch (java.security.GeneralSecurityException e) {
                return false;
            }
        }

        protected TElSmartCardCryptoObject internalCreateCryptoObject(TElSmartCardCryptoProvider p) { return null; }
        protected TElSmartCardCryptoKeyContainer internalCreateKeyContainer(TElSmartCardCryptoProvider p) { return null; }
        protected TElSmartCardCryptoContext internalCreateCryptoContext(byte[] oid, byte[] ap, int mode, TElCustomCryptoKey key, TSBSmartCardCryptoContextOperation op,
                TElCustomCryptoProvider p, TElCPParameters pars) { return null; }
        protected void internalHashInit(TElSmartCardCryptoContext c, int a, TElCustomCryptoKey k, TElCPParameters p, TSBProgressFunc f, org.freepascal.rtl.TObject d) { }
        protected void internalHashUpdate(TElSmartCardCryptoContext c, byte[] b, int s, int n, TElCPParameters p, TSBProgressFunc f, org.freepascal.rtl.TObject d) { }
        protected TElCustomCryptoContext internalEncryptInit(TElSmartCardCryptoContext c, int a, int m, TElCustomCryptoKey k, TElCPParameters p, TSBProgressFunc f,
                org.freepascal.rtl.TObject d) { return null; }
        protected TElCustomCryptoContext internalDecryptInit(TElSmartCardCryptoContext c, int a, int m, TElCustomCryptoKey k, TElCPParameters p, TSBProgressFunc f,
                org.freepascal.rtl.TObject d) { return null; }
        protected TElCustomCryptoContext internalVerifyInit(TElSmartCardCryptoContext c, int a, TElCustomCryptoKey k, byte[] b, int s, int n, TElCPParameters p,
                TSBProgressFunc f, org.freepascal.rtl.TObject d) { return null; }
        protected TElCustomCryptoContext internalVerifyInit(TElSmartCardCryptoContext c, byte[] o, byte[] ap, TElCustomCryptoKey k, byte[] b, int s, int n,
                TElCPParameters p, TSBProgressFunc f, org.freepascal.rtl.TObject d) { return null; }
        protected void internalEncryptUpdate(TElSmartCardCryptoContext c, byte[] b, int s, int n, byte[][] o, int os, int[] on, TElCPParameters p, TSBProgressFunc f,
                org.freepascal.rtl.TObject d) { }
        protected void internalDecryptUpdate(TElSmartCardCryptoContext c, byte[] b, int s, int n, byte[][] o, int os, int[] on, TElCPParameters p, TSBProgressFunc f,
                org.freepascal.rtl.TObject d) { }
        protected void internalSignUpdate(TElSmartCardCryptoContext c, byte[] b, int s, int n, byte[][] o, int os, int[] on, TElCPParameters p, TSBProgressFunc f,
                org.freepascal.rtl.TObject d) { }
        protected void internalEncryptFinalSym(TElSmartCardCryptoContext c, byte[][] o, int os, int[] on, TElCPParameters p, TSBProgressFunc f, org.freepascal.rtl.TObject d) { }
        protected void internalEncryptFinalPKI(TElSmartCardCryptoContext c, byte[][] o, int os, int[] on, TElCPParameters p, TSBProgressFunc f, org.freepascal.rtl.TObject d) { }
        protected void internalDecryptFinalSym(TElSmartCardCryptoContext c, byte[][] o, int os, int[] on, TElCPParameters p, TSBProgressFunc f, org.freepascal.rtl.TObject d) { }
        protected int internalVerifyFinal(TElSmartCardCryptoContext c, byte[][] o, int os, int[] on, TElCPParameters p, TSBProgressFunc f, org.freepascal.rtl.TObject d) { return 0; }
        protected byte[] internalHashFinal(TElSmartCardCryptoContext c, TElCPParameters p, TSBProgressFunc f, org.freepascal.rtl.TObject d) { return null; }
        protected void internalDeleteKey(TElCustomCryptoKey k) { }
        protected void internalDeleteObject(TElCustomCryptoObject o) { }
    }

    @Test
    void smartCardProviderHandsSigningAndDecryptionToTheCard() throws Exception {
        SoftCardProvider p = new SoftCardProvider();
        SoftCardKey key = (SoftCardKey) p.createKey(29697, 0, null);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        key.Pair = g.generateKeyPair();
        // signature over a hash: the provider puts the DigestInfo in front and the card signs it
        TElCustomCryptoContext ctx = p.signInit(29697, key, true, params(SBCryptoProv.SB_CTXPROP_HASH_ALGORITHM, SHA256,
            SBCryptoProv.SB_CTXPROP_INPUT_IS_HASH, SBCryptoProvUtils.getBufferFromBool(true)), new TSBProgressFunc(), null);
        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(DATA);
        p.signUpdate(ctx, hash, 0, hash.length, new byte[][]{new byte[1]}, 0, new int[]{1}, null, new TSBProgressFunc(), null);
        byte[][] sig = {new byte[0]};
        int[] size = {0};
        p.signFinal(ctx, sig, 0, size, null, new TSBProgressFunc(), null);
        sig[0] = new byte[size[0]];
        p.signFinal(ctx, sig, 0, size, null, new TSBProgressFunc(), null);
        assertTrue(verifies("SHA256withRSA", key.Pair.getPublic(), sig[0]));
        // decryption: the provider collects the input and the card decrypts it
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, key.Pair.getPublic());
        byte[] sealed = c.doFinal(DATA);
        ctx = p.decryptInit(29697, 0, key, null, new TSBProgressFunc(), null);
        p.decryptUpdate(ctx, sealed, 0, sealed.length, new byte[][]{new byte[1]}, 0, new int[]{1}, null, new TSBProgressFunc(), null);
        byte[][] plain = {new byte[0]};
        p.decryptFinal(ctx, plain, 0, size, null, new TSBProgressFunc(), null);
        plain[0] = new byte[size[0]];
        p.decryptFinal(ctx, plain, 0, size, null, new TSBProgressFunc(), null);
        assertArrayEquals(DATA, java.util.Arrays.copyOf(plain[0], size[0]));
        assertEquals(java.util.List.of("sign", "decrypt"), p.calls);
    }

    @Test
    void refusesWithoutALicence() {
        TElPKCS11CertStorage closed = new TElPKCS11CertStorage();
        closed.setDLLName(MODULE);
        assertThrows(EElLicenseError.class, closed::open);
        TElPKCS11CertStorage s = open();
        try {
            assertThrows(EElLicenseError.class, () -> s.FModule.openSessionEx(slot(s, "jobs"), true, s.FPKCS11Consumer, true));
            openSession(s, slot(s, "jobs"), true);
            TElX509CertificateEx cert = CertificateTest.issue(null, 0, 1024, "Refused");
            assertThrows(EElLicenseError.class, () -> s.add(0, cert, false, false));
            assertThrows(EElLicenseError.class, () -> s.addKey(0, cert.getKeyMaterial(), false, false, new byte[]{9}, null));
        } finally {
            s.close();
        }
    }

    @Test
    void reportsTheModulesErrors() {
        TElPKCS11CertStorage missing = new TElPKCS11CertStorage();
        missing.setDLLName("/nonexistent/libpkcs11.so");
        assertTrue(assertThrows(EElPKCS11ModuleError.class, () -> open(missing)).getMessage().contains("could not be found or loaded"));
        TElPKCS11CertStorage s = open();
        try {
            TElPKCS11SessionInfo sess = openSession(s, slot(s, "jobs"), true);
            EElPKCS11Error wrong = assertThrows(EElPKCS11Error.class, () -> sess.login(SBPKCS11Base.utUser, "0000"));
            assertEquals(0xA0, wrong.getErrorCode());
            assertTrue(wrong.getMessage().contains("CKR_PIN_INCORRECT"));
            sess.login(SBPKCS11Base.utUser, PIN);
            TElPKCS11AttributeList a = attributes(s);
            a.add(3L, SBUtils.bytesOfString("not written"));
            EElPKCS11Error readOnly = assertThrows(EElPKCS11Error.class, () -> s.addObject(0, TSBPKCS11ObjectType.otData, true, false, true, a));
            assertTrue(readOnly.getMessage().contains("CKR_SESSION_READ_ONLY"));
            // SoftHSM has no MD2 mechanism
            TElPKCS11CryptoProvider p = (TElPKCS11CryptoProvider) sess.getCryptoProvider();
            ((TElPKCS11CryptoProviderOptions) p.getOptions()).setUseForHashingOperations(true);
            assertThrows(EElPKCS11CryptoProviderError.class, () -> p.hashInit(28931, null, null, new TSBProgressFunc(), null));
        } finally {
            s.close();
        }
    }
}
