/*
 * Checks the revocation codes of CryptoUtil in two ways: against a CA whose certificate and CRLs
 * sit in a temporary folder, and against the stub OCSP responder. The responder is started once,
 * in a background thread, for the whole class. The expected codes are 0 for good, 3 for revoked
 * and 5 for no status. Codes 1, 2 and 6 come from the validity and key-usage rules.
 */
package kz.selvarel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ocsp.OcspResponder;

class RevocationTest {
    static final CryptoUtil util = CryptoUtil.getInstance();
    static final KeyPurposeId SIGN = KeyPurposeId.id_kp_emailProtection;
    @TempDir
    static File dir;
    static TestPki ca, valid, revoked;
    static String cas, ocsp;
    static int port;

    @BeforeAll
    static void startResponder() throws Exception {
        ca = new TestPki(true, "CN=Root CA,C=KZ");
        valid = new TestPki(true, "CN=Valid,SERIALNUMBER=IIN111111111111", ca, SIGN, 0, 365);
        revoked = new TestPki(true, "CN=Revoked", ca, SIGN, 0, 365);
        // cas is both the folder searched for the issuer and the folder that holds the CRLs named
        // in the calls.
        cas = new File(dir, "cas").getPath();
        // cer runs first because it creates the folder; crl writes into the folder without
        // creating any parents.
        ca.cer(new File(cas, "ca.cer"));
        // full.crl lists revoked, while empty.crl lists no certificates.
        ca.crl(new File(cas, "full.crl"), revoked.cert);
        ca.crl(new File(cas, "empty.crl"));
        TestPki.p12(new File(dir, "store/user.p12"), "123456", "user", valid);
        TestPki.p12(new File(dir, "ca.p12"), "secret", "ca", ca);
        // Binding port 0 and closing the socket at once yields a port that was free a moment ago,
        // for the responder to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The responder receives its port, the CA key store with its password, and the CRL it
        // answers from.
        String[] args = { String.valueOf(port), new File(dir, "ca.p12").getPath(), "secret", new File(cas, "full.crl").getPath() };
        Thread responder = new Thread(() -> {
            try {
                OcspResponder.main(args);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        // As a daemon thread, the responder does not keep the JVM alive once the tests end.
        responder.setDaemon(true);
        responder.start();
        // Polls up to 100 times at 100 ms intervals, about ten seconds in all, until the responder
        // accepts a connection. If it never does, the loop still ends and the OCSP tests fail
        // later.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        ocsp = "http://127.0.0.1:" + port + "/ocsp";
    }

    @Test
    void checksByCrlAndDeltaCrl() throws Exception {
        assertEquals(0, util.verifyCertificate("KALKAN", valid.cert, cas, null, "full.crl", null));
        // An empty delta name still leaves the full CRL to decide, so the revoked certificate
        // gives 3.
        assertEquals(3, util.verifyCertificate("KALKAN", revoked.cert, cas, null, "full.crl", ""));
        // Here the full CRL is empty and only the delta lists the certificate, which is enough to
        // give 3.
        assertEquals(3, util.verifyCertificate("KALKAN", revoked.cert, cas, null, "empty.crl", "full.crl"));
    }

    @Test
    void checksByOcspInStoreAndCertificateForms() throws Exception {
        assertEquals(0, util.verifyCertificate("KALKAN", CryptoUtil.PKCS12, new File(dir, "store").getPath(), "user", "123456", cas, ocsp, null, null));
        assertEquals(0, util.checkNotRevoked("KALKAN", valid.cert, cas, ocsp));
        assertEquals(3, util.verifyCertificate("KALKAN", revoked.cert, cas, ocsp, null, null));
    }

    @Test
    void rulesBeforeTheRevocationCheck() throws Exception {
        // Validity offsets are in days: -9..-1 has already expired and gives 1, and 3..9 starts in
        // the future and gives 2.
        assertEquals(1, util.verifyCertificate("KALKAN", new TestPki(true, "CN=Old", ca, SIGN, -9, -1).cert, cas, ocsp, null, null));
        assertEquals(2, util.verifyCertificate("KALKAN", new TestPki(true, "CN=Future", ca, SIGN, 3, 9).cert, cas, ocsp, null, null));
        TestPki authOnly = new TestPki(true, "CN=Auth", ca, KeyPurposeId.id_kp_clientAuth, 0, 9);
        // A certificate with only clientAuth usage fails the default signing-usage rule with 6.
        // The true flag asks for authentication usage instead, which it passes. With that flag the
        // signing certificate valid then gives 6.
        assertEquals(6, util.verifyCertificate("KALKAN", authOnly.cert, cas, ocsp, null, null));
        assertEquals(0, util.verifyCertificate("KALKAN", authOnly.cert, true, cas, ocsp, null, null));
        TestPki.p12(new File(dir, "auth/user.p12"), "123456", "user", authOnly);
        assertEquals(0, util.verifyCertificate("KALKAN", CryptoUtil.PKCS12, new File(dir, "auth").getPath(), true, "user", "123456", cas, ocsp, null, null));
        assertEquals(6, util.verifyCertificate("KALKAN", valid.cert, true, cas, ocsp, null, null));
    }

    @Test
    void noStatusWithoutIssuerSourceOrTrustedAnswer() throws Exception {
        // Nothing listens on port 1, so the OCSP call fails and the result is 5.
        assertEquals(5, util.verifyCertificate("KALKAN", valid.cert, cas, "http://127.0.0.1:1/", null, null));
        // With neither a CRL nor an OCSP URL there is no source of status, hence 5.
        assertEquals(5, util.verifyCertificate("KALKAN", valid.cert, cas, null, null, null));
        // The store folder holds only a PKCS#12 file, so no issuer certificate is found.
        assertEquals(5, util.verifyCertificate("KALKAN", valid.cert, new File(dir, "store").getPath(), ocsp, null, null));
        // A new CA with the same name but a different key signs this CRL. The CRL does not verify
        // with the real issuer's key, so the answer is 5 rather than 0.
        new TestPki(true, "CN=Root CA,C=KZ").crl(new File(cas, "forged.crl"));
        assertEquals(5, util.verifyCertificate("KALKAN", valid.cert, cas, null, "forged.crl", null));
    }

    @Test
    void mainSignsVerifiesAndAsksTheResponderThroughTheProxy() throws Exception {
        File work = new File(dir, "main");
        // The key store and the CA certificate are written under work, the child's working folder,
        // at these fixed relative names.
        TestPki.p12(new File(work, "G:/tmp/kyzmet/keys/GOSTKNCA_57aac4d0d821bbc7f3b5bcf5557985a9f82077ac.p12"), "123456", "key", valid);
        ca.cer(new File(work, "D:\\tmp\\rootKalkanCerts/ca.cer"));
        // The proxy properties send the child's plain HTTP requests to the responder's port. The
        // final assertion therefore shows that the child's OCSP request goes through the JVM proxy
        // settings.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dhttp.proxyHost=127.0.0.1",
                "-Dhttp.proxyPort=" + port, "-cp", System.getProperty("java.class.path"), "kz.selvarel.CryptoUtil")
                .directory(work).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, process.waitFor());
        // Compares what follows the first "\ntrue\n": the verification result and then revocation
        // code 0. If the marker is missing, indexOf gives -1 and the substring starts at 0, so the
        // whole output is compared and shown as the message.
        assertEquals("true\n0", out.substring(out.indexOf("\ntrue\n") + 1), out);
    }
}
