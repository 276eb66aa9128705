package ObnoRix.PKI;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import java.util.Date;

import org.junit.jupiter.api.Test;

class OTPTest {
    static final byte[] SEED20 = SBUtils.bytesOfString("12345678901234567890");
    static final byte[] SEED32 = SBUtils.bytesOfString("12345678901234567890123456789012");
    static final byte[] SEED64 = SBUtils.bytesOfString("1234567890123456789012345678901234567890123456789012345678901234");

    @Test
    void hotpGivesRfc4226Values() {
        assertEquals("287082", new TElHOTPPasswordGenerator(SEED20, 6).generatePassword(1));
    }

    @Test
    void totpGivesRfc6238ValuesAndTruncatesToWholeSteps() {
        TElTOTPPasswordGenerator g = new TElTOTPPasswordGenerator(SEED20, 8);
        assertEquals("94287082", g.generatePassword(new Date(59000L)));
        assertEquals("94287082", g.generatePassword(new Date(59999L)));
        // a leading zero is kept
        assertEquals("07081804", g.generatePassword(new Date(1111111109000L)));
        // SHA-512, the last entry of the supported-hash table
        g.setKeySecret(SEED64);
        g.setHashAlgorithm(29445);
        assertEquals("90693936", g.generatePassword(new Date(59000L)));
    }

    @Test
    void generatorsRefuseMissingSettingsAndUnsupportedHash() {
        assertThrows(EElOTPError.class, () -> new TElHOTPPasswordGenerator(new byte[0], 6).generatePassword(1));
        assertThrows(EElOTPError.class, () -> new TElHOTPPasswordGenerator(SEED20, 0).generatePassword(1));
        assertThrows(EElOTPError.class, () -> new TElHOTPPasswordGenerator(SEED20, 6).generatePassword(-1));
        assertThrows(EElOTPError.class, () -> new TElHOTPPasswordGenerator(SEED20, 6).generatePassword(new byte[9]));
        TElTOTPPasswordGenerator t = new TElTOTPPasswordGenerator(SEED20, 6);
        t.setHashAlgorithm(29442);
        assertThrows(EElOTPError.class, () -> t.generatePassword(new Date()));
    }

    @Test
    void clientAndServerEntriesAreRefusedWithoutLicence() {
        TElHOTPClient hotp = TElHOTPClient.create(TElHOTPClient.class, SEED20, 6);
        assertThrows(EElLicenseError.class, () -> hotp.getPassword(0));
        TElTOTPClient totp = new TElTOTPClient(SEED20, 6);
        assertThrows(EElLicenseError.class, totp::getPassword);

        TElOTPUserStorage storage = new TElOTPUserStorage();
        TElHOTPUser hu = new TElHOTPUser();
        hu.setUserID("alice");
        storage.add(hu);
        TElHOTPServer hs = TElHOTPServer.create(TElHOTPServer.class, storage);
        assertThrows(EElLicenseError.class, () -> hs.isPasswordValid("alice", "755224"));
        assertThrows(EElLicenseError.class, () -> hs.isPasswordValid(hu, "755224"));
        TElTOTPServer ts = new TElTOTPServer(storage);
        TElTOTPUser tu = new TElTOTPUser();
        assertThrows(EElLicenseError.class, () -> ts.isPasswordValid("alice", "1"));
        assertThrows(EElLicenseError.class, () -> ts.isPasswordValid(tu, "1", new Date()));
    }

    @Test
    void usersRoundTripThroughXmlAndSkipOtherTypes() {
        TElXMLDOMDocument doc = new TElXMLDOMDocument();
        TElHOTPUser h = new TElHOTPUser();
        h.setUserID("alice");
        h.setKeySecret(SEED20);
        h.setPasswordLen(8);
        h.setCounter(7);
        TElXMLDOMElement hNode = doc.createElement("User");
        h.saveToXML(hNode);
        TElTOTPUser t = new TElTOTPUser();
        t.setUserID("bob");
        t.setKeySecret(SEED32);
        t.setPasswordLen(6);
        t.setTimeInterval(60);
        t.setHashAlgorithm(29443);
        TElXMLDOMElement tNode = doc.createElement("User");
        t.saveToXML(tNode);

        TElHOTPUser h2 = (TElHOTPUser) new TElHOTPUser().createInstance();
        h2.loadFromXML(hNode);
        assertEquals("alice", h2.FUserID);
        assertArrayEquals(SEED20, h2.FKeySecret);
        assertEquals(8, h2.FPasswordLen);
        assertEquals(7, h2.getCounter());
        TElTOTPUser t2 = new TElTOTPUser();
        t2.loadFromXML(tNode);
        assertEquals("bob", t2.FUserID);
        assertArrayEquals(SEED32, t2.FKeySecret);
        assertEquals(60, t2.getTimeInterval());
        assertEquals(29443, t2.getHashAlgorithm());

        // an element written by the other kind of user is not read
        TElHOTPUser h3 = new TElHOTPUser();
        h3.loadFromXML(tNode);
        assertEquals("", h3.FUserID);
        assertEquals(-1, h3.getCounter());
        assertThrows(ObnoRix.Base.EElCertificateError.class, () -> h3.assign(t2));
    }
}
