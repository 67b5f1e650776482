/*
 * Checks that CryptoUtil signs with a PKCS#12 key file or a token alias, lists token slots and
 * entries, and reports a wrong PIN as a localized error string rather than an exception. One CA
 * and two user certificates are made once, then written as PIN-protected .p12 files into a
 * temporary folder that the "kalkan.tokens" property points the token lookup at. It also checks
 * that KeyStoreRoutine opens the first listed slot and leaves no file descriptor open on a key
 * file.
 */
package kz.selvarel.gamma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.selvarel.KeyStoreRoutine;
import kz.selvarel.TestPki;
import kz.selvarel.i18n.LanguageUtil;
import kz.selvarel.kalkan.KalkanStoreConstants;

class KalkanTokenTest {
    static final String PIN = "1111";
    static final CryptoUtil util = CryptoUtil.getInstance();
    /**
     * Built from the same localized messages the code uses, so the expectation holds in any
     * locale.
     */
    static final String AUTH_ERROR = "[ERROR: " + LanguageUtil.getString("error.authentication") + " " + LanguageUtil.getString("error.check.password") + "]";
    @TempDir
    static File dir;
    static TestPki sign, auth;

    @BeforeAll
    static void tokens() throws Exception {
        TestPki ca = new TestPki(true, "CN=Token CA");
        sign = new TestPki(true, "CN=IVANOV,GIVENNAME=IVAN,SERIALNUMBER=IIN123456789012", ca, KeyPurposeId.id_kp_emailProtection, 0, 365);
        auth = new TestPki(true, "CN=IVANOV,SERIALNUMBER=IIN123456789012", ca, KeyPurposeId.id_kp_clientAuth, 0, 365);
        // Must be set before any token call so the stores are looked up under the temporary
        // folder.
        System.setProperty("kalkan.tokens", dir.getPath());
        // slot1 holds two entries under one PIN, which is why the slot-list test expects two key
        // names.
        TestPki.p12(new File(dir, "AKKaztokenStore/slot1.p12"), PIN, "sign", sign, "auth", auth);
        TestPki.p12(new File(dir, "AKJaCartaStore/jc0.p12"), PIN, "jc", sign);
        TestPki.p12(new File(dir, "keys/user.p12"), PIN, "sign", sign);
    }

    static void assertSignedByOwner(String result, String data) throws Exception {
        // The result has the form "sign=<Base64 signature>&cert=<Base64 certificate>", so dropping
        // the prefix and splitting on "&cert=" gives the two parts.
        String[] parts = result.substring("sign=".length()).split("&cert=");
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(parts[1])));
        assertEquals(sign.cert, cert);
        assertTrue(kz.selvarel.CryptoUtil.getInstance().verifyPlainData("KALKAN", data, parts[0], sign.cert));
    }

    @Test
    void signsWithKeyFileAndTokenAlias() throws Exception {
        assertSignedByOwner(util.getSignAndCert("data", KalkanStoreConstants.ST_PKCS12, new File(dir, "keys/user.p12").getPath(), PIN, false, "KALKAN"), "data");
        assertSignedByOwner(util.getSignAndCert("data", KalkanStoreConstants.ST_KAZTOKEN, "sign", PIN, false, "KALKAN"), "data");
        // A wrong PIN gives AUTH_ERROR as the return value, not a thrown exception.
        assertEquals(AUTH_ERROR, util.getSignAndCert("data", KalkanStoreConstants.ST_KAZTOKEN, "sign", "0000", false, "KALKAN"));
    }

    @Test
    void loadsTheSlotList() {
        assertEquals("slot1", util.loadToken(KalkanStoreConstants.ST_KAZTOKEN));
        // No eToken folder is written, so the slot list comes back empty.
        assertEquals("", util.loadToken(KalkanStoreConstants.ST_ETOKEN));
    }

    @Test
    void listsStoreEntriesOfKaztokenAndJaCarta() throws Exception {
        String rows = util.getStoreEntries(KalkanStoreConstants.ST_KAZTOKEN, PIN);
        // Each entry reads alias, subject DN and "IIN, surname given-name (" joined by "|col|".
        assertTrue(rows.contains("sign|col|" + sign.cert.getSubjectDN() + "|col|IIN123456789012, IVANOV IVAN ("), rows);
        // Two entries in slot1 mean at least one "|row|" separator.
        assertTrue(rows.contains("|row|"), rows);
        assertTrue(util.getStoreEntries(KalkanStoreConstants.ST_JACARTA, PIN).startsWith("jc|col|"));
        assertEquals(AUTH_ERROR, util.getStoreEntries(KalkanStoreConstants.ST_KAZTOKEN, "0000"));
    }

    @Test
    void keyStoreRoutineOpensTheFirstSlotWithThePin() throws Exception {
        // The slot list is "|"-separated; slot2 has no file, and the test expects slot1's two
        // keys.
        KeyStore store = KeyStoreRoutine.getInstance().getStore(KalkanStoreConstants.ST_KAZTOKEN, "slot1|slot2", PIN);
        assertEquals(2, util.getKeyNames(store).split("\\|").length);
        // An empty slot list with a wrong PIN is expected to throw.
        assertThrows(PrivilegedActionException.class, () -> KeyStoreRoutine.getInstance().getStore(KalkanStoreConstants.ST_KAZTOKEN, "", "0000"));
        // a key file is let go once loaded, whether the PIN fits or not
        File p12 = new File(dir, "keys/user.p12");
        KeyStoreRoutine.getInstance().getStore(KalkanStoreConstants.ST_PKCS12, p12.getPath(), PIN);
        assertThrows(PrivilegedActionException.class, () -> KeyStoreRoutine.getInstance().getStore(KalkanStoreConstants.ST_PKCS12, p12.getPath(), "0000"));
        // The real path is compared because the descriptor links in /proc/self/fd point at
        // resolved paths; this check needs Linux.
        Path file = p12.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds.toList()) {
                assertTrue(!Files.isSymbolicLink(fd) || !file.equals(Files.readSymbolicLink(fd)), "still open: " + file);
            }
        }
    }

    @Test
    void mainRuns() {
        // Passes if main with no arguments does not throw.
        CryptoUtil.main(new String[0]);
    }
}
