package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidateResult;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidateEvent;
import ObnoRix.Base.TSBCertificateValidity;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The U2F server, the U2F client and the HID layer, on the Windows HID host stand-in with its U2F
 * token. SBHID reaches the host only when os.name names Windows, so the name is set before SBHID
 * first reads it (and put back at once). The client entries, TElU2FHIDDevice's registration and
 * TElHIDDevice.open check the licence and refuse, so the tests run the steps they run after the
 * check, in their order.
 */
class U2FTest {
    static final String APP = "https://app.example";

    /** The server's attestation-certificate handler: accepts when told to. */
    static final class Validator {
        boolean accept;

        public void validate(Object Sender, TElX509Certificate Certificate, TElX509CertificateValidateResult Result) {
            if (accept) {
                Result.Validity = TSBCertificateValidity.cvOk;
            }
        }
    }

    @BeforeAll
    static void windowsHost() {
        // JNA reads os.name when it starts, so it starts first
        JNI$Pointer.getInstance(1).free();
        detectOS("Windows 10");
    }

    static void detectOS(String Name) {
        String real = System.getProperty("os.name");
        System.setProperty("os.name", Name);
        try {
            SBHID.detectOS();
        } finally {
            System.setProperty("os.name", real);
        }
    }

    static String tokenPath() {
        return SBU2FHID.u2FHIDEnumerateDevices().tElHIDDeviceInfoList$DeviceInfos$public$getter$86(0).getDevicePath();
    }

    static int status(byte[] Response) {
        return SBU2FCommon.u2FGetStatusCodeFromResponseMessageFrame(Response, 0, Response.length) & 0xFFFF;
    }

    /** TElHIDDevice.open after its licence check. */
    static TElHIDDevice openHid(String Path) {
        TElHIDDevice h = new TElHIDDevice();
        h.close();
        h.FDevice = SBHID.hidOpenDevice(Path, true);
        assertFalse(SBHID.hidIsInvalidDevice(h.FDevice));
        h.FInfo.init(Path, h.FDevice);
        return h;
    }

    /** TElU2FHIDDevice.openHID, its open after the licence check. */
    static TElU2FHIDDevice openToken(String Path) {
        TElU2FHIDDevice d = new TElU2FHIDDevice();
        d.close();
        d.FHIDDevice = openHid(Path);
        byte[] vi = {0}, major = {0}, minor = {0}, build = {0}, caps = {0};
        d.FCID = SBU2FHID.u2FHIDInit(d.FHIDDevice, vi, major, minor, build, caps);
        d.FVersionInterface = vi[0];
        d.FVersionMajor = major[0];
        d.FVersionMinor = minor[0];
        d.FVersionBuild = build[0];
        d.FCapFlags = caps[0];
        byte[] msg = SBU2FCommon.u2FFormatRequestMessageFrame((byte) 3, (byte) 0, (byte) 0, SBUtils.emptyArray(), 0, 0);
        byte[] r = SBU2FHID.u2FHIDMessage(d.FHIDDevice, d.FCID, msg, 0, msg.length);
        assertEquals(0x9000, status(r));
        d.FU2FVersion = SBUtils.stringOfBytes(r, 0, r.length - 2);
        return d;
    }

    /** TElU2FClient.enumerateDevices, each device opened as openToken does. */
    static TElU2FClient client() {
        TElU2FClient c = new TElU2FClient();
        TElHIDDeviceInfoList infos = SBU2FHID.u2FHIDEnumerateDevices();
        for (int i = 0; i < infos.getCount(); i++) {
            c.addDevice(openToken(infos.tElHIDDeviceInfoList$DeviceInfos$public$getter$86(i).getDevicePath()));
        }
        return c;
    }

    /** TElU2FHIDDevice.registerUser after its licence check (the token's button is pressed, so
        the first answer is final). */
    static byte[] deviceRegister(TElU2FHIDDevice d, String ClientData, String App) {
        byte[] data = SBU2FCommon.u2FFormatRegistrationRequestMessage(SBStrUtils.strToUTF8(ClientData), SBStrUtils.strToUTF8(App));
        byte[] msg = SBU2FCommon.u2FFormatRequestMessageFrame((byte) 1, (byte) 0, (byte) 0, data, 0, data.length);
        if (d.getAutoWink() && (d.getCapabilitiesFlags() & 1) != 0) {
            d.wink();
        }
        byte[] r = SBU2FHID.u2FHIDMessage(d.FHIDDevice, d.FCID, msg, 0, msg.length);
        assertEquals(0x9000, status(r));
        return Arrays.copyOf(r, r.length - 2);
    }

    /** TElU2FClient.registerUser(Device, JSONRegistrationChallenge, ...) and the registerUser
        overloads it calls, after their licence checks. */
    static void clientRegister(TElU2FClient c, String Challenge, String[] ClientData, byte[][] RegistrationData) {
        String[] ch = {""}, app = {""}, ver = {""};
        SBU2FCommon.u2FJSONParseRegistrationChallenge(Challenge, ch, app, ver);
        assertEquals("U2F_V2", ver[0]);
        ClientData[0] = SBU2FCommon.u2FJSONFormatClientData(SBU2FCommon.U2F_REGISTER_TYPE, ch[0], app[0], "unused");
        RegistrationData[0] = deviceRegister((TElU2FHIDDevice) c.getU2FDevice(0), ClientData[0], app[0]);
    }

    /** TElU2FClient.registerUser(U2FRegisterRequest, ...) after its licence check, for one device:
        a device that knows a listed key is not enrolled again (result 4). */
    static String clientRegisterJson(TElU2FClient c, String Request) {
        TElU2FJSRegisterRequests reqs = new TElU2FJSRegisterRequests();
        TElU2FUserKeys keys = new TElU2FUserKeys(null);
        String[] app = {""};
        int[] timeout = {0}, id = {0};
        short v = SBU2FCommon.u2FJSONLoadU2FRegisterRequest(Request, app, reqs, keys, new TElStringList(), timeout, id);
        TElU2FHIDDevice d = (TElU2FHIDDevice) c.getU2FDevice(0);
        for (int j = 0; j < keys.getCount(); j++) {
            if (d.recognizesKey(keys.getKeyItem(j).getKeyHandle(), app[0])) {
                return SBU2FCommon.u2FJSONSaveU2FRegisterResponseError(4, "", id[0], v);
            }
        }
        String cd = SBU2FCommon.u2FJSONFormatClientData(SBU2FCommon.U2F_REGISTER_TYPE, reqs.getRegisterRequestAt(0).getChallenge(), app[0], "unused");
        return SBU2FCommon.u2FJSONSaveU2FRegisterResponse("U2F_V2", cd, deviceRegister(d, cd, app[0]), id[0], v);
    }

    /** TElU2FClient.authenticateUser(JSONAuthenticationChallenge, ...) and the overloads it calls,
        after their licence checks. */
    static void clientAuthenticate(TElU2FClient c, String Challenge, TElU2FUserKeys Keys, String[] ClientData, byte[][] AuthData) {
        String[] ch = {""}, app = {""}, ver = {""};
        SBU2FCommon.u2FJSONParseAuthenticationChallenge(Challenge, ch, app, ver);
        assertEquals("U2F_V2", ver[0]);
        ClientData[0] = SBU2FCommon.u2FJSONFormatClientData(SBU2FCommon.U2F_AUTHENTICATE_TYPE, ch[0], app[0], "unused");
        TElU2FUserKey[] found = {null};
        TElU2FDevice d = c.findDeviceByKey(Keys, app[0], found);
        AuthData[0] = d.authenticateUser(ClientData[0], app[0], found[0].getKeyHandle(), c.getRetryIterations(), c.getRetryInterval());
    }

    /** TElU2FClient.authenticateUser(U2FSignRequest, ...) after its licence check, for one device. */
    static String clientAuthenticateJson(TElU2FClient c, String Request) {
        TElU2FUserKeys keys = new TElU2FUserKeys(null);
        String[] ch = {""}, app = {""};
        int[] timeout = {0}, id = {0};
        short v = SBU2FCommon.u2FJSONLoadU2FSignRequest(Request, ch, app, keys, new TElStringList(), new TElStringList(), timeout, id);
        TElU2FDevice d = c.getU2FDevice(0);
        for (int j = 0; j < keys.getCount(); j++) {
            byte[] kh = keys.getKeyItem(j).getKeyHandle();
            if (d.recognizesKey(kh, app[0])) {
                String cd = SBU2FCommon.u2FJSONFormatClientData(SBU2FCommon.U2F_AUTHENTICATE_TYPE, ch[0], app[0], "unused");
                return SBU2FCommon.u2FJSONSaveU2FSignResponse(kh, d.authenticateUser(cd, app[0], kh, 16, 1000), cd, id[0], v);
            }
        }
        return SBU2FCommon.u2FJSONSaveU2FSignResponseError(4, "", id[0], v);
    }

    /** TElU2FServer.verifyRegistrationResponse(User, Version, ClientData, RegistrationData) after
        its licence check. */
    static int verifyRegistration(TElU2FServer s, TElU2FUser u, String Version, String ClientData, byte[] Reg) {
        String[] type = {""}, ch = {""}, origin = {""}, cid = {""};
        SBU2FCommon.u2FJSONParseClientData(ClientData, type, ch, origin, cid);
        if (!type[0].equals(SBU2FCommon.U2F_REGISTER_TYPE)) {
            return 141570;
        }
        if (!u.getChallenge().equals(ch[0])) {
            return 141571;
        }
        if (!origin[0].equals(s.getApplicationID())) {
            return 141572;
        }
        byte[][] pub = {null}, kh = {null}, att = {null}, sig = {null};
        SBU2FCommon.u2FParseRegistrationResponseMessage(Reg, Reg.length, pub, kh, att, sig);
        if (u.getKeys().lookup(SBUtils.emptyArray(), pub[0]) != null || u.getKeys().lookup(kh[0], SBUtils.emptyArray()) != null) {
            return 141576;
        }
        TElX509Certificate cert = new TElX509Certificate(null);
        if (cert.loadFromBufferAuto(att[0], 0, att[0].length, "") != 0) {
            return 141574;
        }
        TSBBoolean valid = TSBBoolean.assign(false);
        s.doCertificateValidate(cert, valid);
        if (TSBBoolean.not(valid)) {
            return 141575;
        }
        if (SBU2FCommon.u2FVerifyRegistrationSignature(SBStrUtils.strToUTF8(ClientData), SBStrUtils.strToUTF8(origin[0]), kh[0], pub[0], sig[0], cert).fpcOrdinal() != 0) {
            return 141573;
        }
        u.getKeys().add(kh[0], pub[0], 0, Version);
        return 0;
    }

    /** TElU2FServer.verifyRegistrationResponse(User, U2FRegisterResponse): it reaches the licence
        check only through the raw form. */
    static int verifyRegistrationJson(TElU2FServer s, TElU2FUser u, String Response) {
        String[] ver = {""}, cd = {""}, msg = {""};
        byte[][] reg = {null};
        int[] err = {0}, id = {0};
        SBU2FCommon.u2FJSONLoadU2FRegisterResponse(Response, ver, cd, reg, err, msg, id);
        return err[0] != 0 ? SBU2FCommon.u2FJSAPIErrorToServerError(err[0]) : verifyRegistration(s, u, ver[0], cd[0], reg[0]);
    }

    static TElU2FServer server(boolean Accept) {
        TElU2FServer s = new TElU2FServer();
        s.setApplicationID(APP);
        Validator v = new Validator();
        v.accept = Accept;
        s.setOnCertificateValidate(new TSBCertificateValidateEvent(v, "validate",
            new Class<?>[]{Object.class, TElX509Certificate.class, TElX509CertificateValidateResult.class}));
        return s;
    }

    static TElU2FUser user(TElU2FServer s, String Name) {
        s.getUsers().addU2FUser(Name, "pw");
        return s.getUsers().findU2FUser(Name);
    }

    static TElU2FUser registered(TElU2FServer s, TElU2FClient c, String Name) {
        TElU2FUser u = user(s, Name);
        String[] cd = {""};
        byte[][] reg = {null};
        clientRegister(c, s.generateRegistrationChallenge(u), cd, reg);
        assertEquals(0, verifyRegistration(s, u, "U2F_V2", cd[0], reg[0]));
        return u;
    }

    @Test
    void serverRegistersTheTokensKeysRawAndJson() {
        TElU2FServer s = server(true);
        TElU2FClient c = client();
        TElU2FUser alice = registered(s, c, "alice");
        assertEquals(1, alice.getKeys().getCount());
        // the user's data fills a buffer of exactly the size first asked for, and loads back
        byte[][] data = {null};
        int[] size = {0};
        alice.getData(data, size);
        data[0] = new byte[size[0]];
        alice.getData(data, size);
        TElU2FUser copy = new TElU2FUser("");
        copy.setData(data[0], size[0]);
        assertEquals(1, copy.getKeys().getCount());
        assertArrayEquals(alice.getKeys().getKeyItem(0).getKeyHandle(), copy.getKeys().getKeyItem(0).getKeyHandle());

        TElU2FUser bob = user(s, "bob");
        assertEquals(0, verifyRegistrationJson(s, bob, clientRegisterJson(c, s.generateRegisterRequest(bob))));
        assertEquals(1, bob.getKeys().getCount());
        // the token holds alice's key: the client does not enrol it again and says so (4), which the
        // server maps before any check
        String again = clientRegisterJson(c, s.generateRegisterRequest(alice));
        assertEquals(SBU2FCommon.SB_U2F_SERVER_ERROR_CLIENT_DEVICE_INELIGIBLE, s.verifyRegistrationResponse(alice, again));
    }

    @Test
    void serverVerifiesAssertionsRawAndJsonAndRefusesReplay() {
        TElU2FServer s = server(true);
        TElU2FClient c = client();
        TElU2FUser u = registered(s, c, "dave");
        TElU2FUserKey key = u.getKeys().getKeyItem(0);
        String[] cd = {""};
        byte[][] auth = {null};
        clientAuthenticate(c, s.generateAuthChallenge(u), u.getKeys(), cd, auth);
        assertEquals(0, s.verifyAuthResponse(u, cd[0], auth[0], key.getKeyHandle()));
        assertEquals(SBUtils.getDWordBEFromByteArray(auth[0], 1), key.getCounter());
        assertEquals(SBU2FCommon.SB_U2F_SERVER_ERROR_AUTH_REPLAY_DETECTED, s.verifyAuthResponse(u, cd[0], auth[0], key.getKeyHandle()));

        assertEquals(0, s.verifyAuthResponse(u, clientAuthenticateJson(c, s.generateAuthRequest(u))));
        clientAuthenticate(c, s.generateAuthChallenge(u), u.getKeys(), cd, auth);
        auth[0][auth[0].length - 1] ^= 1;
        assertEquals(SBU2FCommon.SB_U2F_SERVER_ERROR_INVALID_SIGNATURE, s.verifyAuthResponse(u, cd[0], auth[0], key.getKeyHandle()));
    }

    @Test
    void clientFindsTheTokenAndRunsItsCommandsThroughHid() {
        TElU2FClient c = client();
        assertEquals(1, c.getU2FDeviceCount());
        TElU2FHIDDevice d = (TElU2FHIDDevice) c.getU2FDevice(0);
        assertEquals(3, d.getCapabilitiesFlags());
        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 7);
        d.ping(big);
        d.wink();
        d.sync();
        byte[] version = SBU2FCommon.u2FFormatRequestMessageFrame((byte) 3, (byte) 0, (byte) 0, SBUtils.emptyArray(), 0, 0);
        assertEquals("U2F_V2", SBUtils.stringOfBytes(d.sendMessage(version, 0, version.length), 0, 6));
        // while the lock holds the token refuses other channels (channel busy, 6)
        TElU2FHIDDevice other = openToken(tokenPath());
        d.lock(5000);
        assertEquals(6, assertThrows(EElU2FHIDProtocolError.class, other::wink).getSupplErrorCode());
        d.unlock();
        other.wink();
        assertEquals(141827, assertThrows(EElU2FError.class, () -> d.lock(30001)).getErrorCode());
        // 30 s is more than U2F HID's LOCK allows (10 s): invalid parameter, 2
        assertEquals(2, assertThrows(EElU2FHIDProtocolError.class, () -> d.lock(30000)).getSupplErrorCode());
        // a vendor command the token does not know: invalid command, 1
        assertEquals(1, assertThrows(EElU2FHIDProtocolError.class, () -> d.sendVendorCommand((byte) 0xC1, new byte[2], 0, 2)).getSupplErrorCode());
    }

    @Test
    void hidLayerEnumeratesOpensAndExchangesReports() {
        TElHIDDeviceInfoList list = SBHID.hidEnumerateDevices();
        assertEquals(1, list.getCount());
        TElHIDDeviceInfo info = list.tElHIDDeviceInfoList$DeviceInfos$public$getter$86(0);
        assertEquals(0x1209, info.getVendorID());
        assertEquals(0xF1D0, info.getUsagePage() & 0xFFFF);
        assertEquals("ObnoRix", info.getManufacturer());
        assertEquals("U2F token stand-in", info.getProduct());
        assertEquals("SI-0001", info.getSerialNumber());

        TElHIDDevice h = openHid(info.getDevicePath());
        // a U2F HID INIT on the broadcast channel, written and answered as raw reports
        byte[] out = new byte[65];
        ByteBuffer.wrap(out, 1, 64).putInt(-1).put((byte) 0x86).putShort((short) 8).putLong(0x0102030405060708L);
        // 16 bytes written: the rest of the report is zero-filled
        assertEquals(65, h.write(out, 0, 16));
        byte[] in = new byte[65];
        assertEquals(65, h.read(in, 0, 65));
        assertEquals((byte) 0x86, in[5]);
        assertEquals(17, in[7]);
        assertArrayEquals(Arrays.copyOfRange(out, 8, 16), Arrays.copyOfRange(in, 8, 16));
        assertEquals(0, h.read(in, 0, 65));

        byte[] feature = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        assertEquals(9, h.setFeature(feature, 0, 9));
        byte[] back = new byte[4];
        assertEquals(4, h.getFeature(back, 0, 4));
        assertArrayEquals(Arrays.copyOf(feature, 4), back);
        h.close();
        assertEquals(149505, assertThrows(EElHIDError.class, () -> h.read(in, 0, 65)).getErrorCode());

        // this machine's own OS name: the three empty search strings match any name, so IsLinux is
        // set and detectOS does not fail, but SBHID has no Linux code: no device, nothing opens
        assertTrue(SBHID.IsLinux);
        try {
            detectOS(System.getProperty("os.name"));
            assertFalse(SBHID.IsWindows);
            assertEquals(0, SBHID.hidEnumerateDevices().getCount());
            assertNull(SBHID.hidOpenDevice(info.getDevicePath(), true));
        } finally {
            detectOS("Windows 10");
        }
    }

    @Test
    void clientDataOfAnotherTypeChallengeOrOriginIsRefused() {
        TElU2FServer s = server(true);
        TElU2FUser u = user(s, "erin");
        byte[] kh = {1, 2, 3};
        u.getKeys().add(kh, new byte[65], 0);
        s.generateAuthChallenge(u);
        String challenge = u.getChallenge();
        String type = SBU2FCommon.U2F_AUTHENTICATE_TYPE;
        byte[] auth = new byte[16];
        assertEquals(141570, s.verifyAuthResponse(u, SBU2FCommon.u2FJSONFormatClientData(SBU2FCommon.U2F_REGISTER_TYPE, challenge, APP, ""), auth, kh));
        assertEquals(141571, s.verifyAuthResponse(u, SBU2FCommon.u2FJSONFormatClientData(type, challenge + "x", APP, ""), auth, kh));
        assertEquals(141572, s.verifyAuthResponse(u, SBU2FCommon.u2FJSONFormatClientData(type, challenge, "https://other.example", ""), auth, kh));
        assertEquals(141580, s.verifyAuthResponse(u, "not JSON", auth, kh));
    }

    @Test
    void attestationCertificateTheHandlerRejectsGives141575() {
        TElU2FClient c = client();
        for (TElU2FServer s : new TElU2FServer[]{server(false), new TElU2FServer()}) {
            s.setApplicationID(APP);
            TElU2FUser u = user(s, "frank");
            String[] cd = {""};
            byte[][] reg = {null};
            clientRegister(c, s.generateRegistrationChallenge(u), cd, reg);
            assertEquals(SBU2FCommon.SB_U2F_SERVER_ERROR_ATTESTATION_CERT_NOT_ACCEPTED, verifyRegistration(s, u, "U2F_V2", cd[0], reg[0]));
        }
    }

    @Test
    void unknownKeyHandleIsRefused() {
        TElU2FServer s = server(true);
        TElU2FClient c = client();
        TElU2FUser u = registered(s, c, "grace");
        byte[] unknown = new byte[64];
        String[] cd = {""};
        byte[][] auth = {null};
        clientAuthenticate(c, s.generateAuthChallenge(u), u.getKeys(), cd, auth);
        assertEquals(SBU2FCommon.SB_U2F_SERVER_ERROR_UNKNOWN_KEY, s.verifyAuthResponse(u, cd[0], auth[0], unknown));
        // the token does not know it: check-only says so, signing is refused with 0x6A80
        TElU2FHIDDevice d = (TElU2FHIDDevice) c.getU2FDevice(0);
        assertFalse(d.recognizesKey(unknown, APP));
        TElU2FUserKeys keys = new TElU2FUserKeys(null);
        keys.add(unknown, new byte[65], 0);
        assertNull(c.findDeviceByKey(keys, APP, new TElU2FUserKey[1]));
        assertEquals(0x6A80, assertThrows(EElU2FProtocolError.class, () -> d.authenticateUser(cd[0], APP, unknown, 0, 0)).getSupplErrorCode());
    }

    static byte[] report(int Cid, int CmdOrSeq, byte[] Payload) {
        byte[] r = new byte[65];
        ByteBuffer.wrap(r, 1, 64).putInt(Cid).put((byte) CmdOrSeq).put(Payload);
        return r;
    }

    static void drain(TElHIDDevice h) {
        byte[] b = new byte[65];
        while (h.read(b, 0, 65) > 0) {
        }
    }

    @Test
    void hidFramesOnAnotherChannelOrOutOfSequenceAreProtocolErrors() {
        TElHIDDevice h = openHid(tokenPath());
        byte[] x = {0};
        int a = SBU2FHID.u2FHIDInit(h, x, x, x, x, x);
        int b = SBU2FHID.u2FHIDInit(h, x, x, x, x, x);
        byte[] data = {9, 8, 7};
        // an answer on channel a while b waits
        h.write(report(a, 0x81, ByteBuffer.allocate(5).putShort((short) 3).put(data).array()), 0, 65);
        EElU2FHIDProtocolError e = assertThrows(EElU2FHIDProtocolError.class, () -> SBU2FHID.u2FHIDPing(h, b, data));
        assertEquals(SBU2FHID.SB_U2F_HID_ERROR_INVALID_CHANNEL, e.getErrorCode());
        drain(h);
        // a continuation frame where an answer must start
        h.write(report(a, 0x81, ByteBuffer.allocate(59).putShort((short) 100).array()), 0, 65);
        h.write(report(a, 0, new byte[59]), 0, 65);
        byte[] in = new byte[65];
        h.read(in, 0, 65);
        e = assertThrows(EElU2FHIDProtocolError.class, () -> SBU2FHID.u2FHIDPing(h, a, data));
        assertEquals(SBU2FHID.SB_U2F_HID_ERROR_INVALID_SEQUENCE, e.getErrorCode());
        drain(h);
    }

    @Test
    void gatedEntriesRefuseWithoutLicence() {
        TElU2FServer s = server(true);
        TElU2FUser u = user(s, "heidi");
        assertThrows(EElLicenseError.class, () -> s.verifyRegistrationResponse(u, "U2F_V2", "{}", new byte[0]));
        String response = SBU2FCommon.u2FJSONSaveU2FRegisterResponse("U2F_V2", "{}", new byte[1], 0, (short) 2);
        assertThrows(EElLicenseError.class, () -> s.verifyRegistrationResponse(u, response));
        TElU2FClient c = new TElU2FClient();
        assertThrows(EElLicenseError.class, () -> c.registerUser(null, "{}", new String[1], new byte[1][]));
        assertThrows(EElLicenseError.class, () -> c.registerUser("{}", new String[1]));
        assertThrows(EElLicenseError.class, () -> c.authenticateUser(s.generateAuthChallenge(u), u.getKeys(), new String[1], new byte[1][]));
        assertThrows(EElLicenseError.class, () -> c.authenticateUser("{}", new String[1]));
        String path = tokenPath();
        assertThrows(EElLicenseError.class, () -> new TElHIDDevice().open(path));
        assertThrows(EElLicenseError.class, () -> new TElU2FHIDDevice().registerUser("{}", APP, 0, 0));
        // enumerateDevices swallows each device's refusal to open (openHID, through TElHIDDevice.open): it lists none
        c.enumerateDevices();
        assertEquals(0, c.getU2FDeviceCount());
    }
}
