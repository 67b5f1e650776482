/*
 * Exercises the shared CryptoUtil instance end to end against PKCS#12 files that TestPki writes
 * into a class-wide temporary folder. There is one GOST store with a signing key and an
 * authentication key, and one RSA store with a signing key. Each test signs, verifies or reads
 * through the library and checks the result against the certificates kept in the static fields.
 * The fixtures built once in keys must therefore exist before any test runs.
 */
package kz.selvarel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoUtilTest {
    static final String PASS = "123456";
    static final CryptoUtil util = CryptoUtil.getInstance();
    @TempDir
    static File dir;
    static TestPki ca, sign, auth, rsaCa, rsaSign;

    @BeforeAll
    static void keys() throws Exception {
        ca = new TestPki(true, "CN=Test CA,C=KZ");
        // sign and auth have the same subject and differ only in extended key usage, so inside the
        // "gost" store only the usage tells the two keys apart.
        sign = new TestPki(true, "CN=Signer,SERIALNUMBER=IIN123456789012,C=KZ", ca, KeyPurposeId.id_kp_emailProtection, 0, 365);
        auth = new TestPki(true, "CN=Signer,SERIALNUMBER=IIN123456789012,C=KZ", ca, KeyPurposeId.id_kp_clientAuth, 0, 365);
        // rsaCa is assigned inside the argument list, so it is set before the constructor that
        // takes it as issuer runs.
        rsaSign = new TestPki(false, "CN=RSA Signer,SERIALNUMBER=IIN123456789013", rsaCa = new TestPki(false, "CN=RSA CA"), KeyPurposeId.id_kp_emailProtection, 0, 365);
        // Stores are written as name.p12 in dir, and the tests refer to them by folder and by the
        // bare name, such as "gost".
        TestPki.p12(new File(dir, "gost.p12"), PASS, "auth", auth, "sign", sign);
        TestPki.p12(new File(dir, "rsa.p12"), PASS, "sign", rsaSign);
    }

    @Test
    void signsAndVerifiesPlainDataFromStore() throws Exception {
        // Removes any 1.cer left in the working folder, so the last assertion shows that signing
        // and verifying through a store leave no such file behind.
        new File("1.cer").delete();
        String signature = util.signPlainData("KALKAN", "text", CryptoUtil.PKCS12, dir.getPath(), "gost", PASS);
        assertTrue(util.verifyPlainData("KALKAN", "text", signature, CryptoUtil.PKCS12, dir.getPath(), "gost", PASS));
        // Verifying with sign.cert succeeds, so without the usage flag the signature comes from
        // the signing key.
        assertTrue(util.verifyPlainData("KALKAN", "text", signature, sign.cert));
        // Changing a single letter of the data must make verification fail.
        assertFalse(util.verifyPlainData("KALKAN", "texT", signature, sign.cert));
        assertFalse(new File("1.cer").exists());
    }

    @Test
    void choosesTheKeyByUsage() throws Exception {
        // The trailing true selects the authentication key: the signature verifies only with
        // auth.cert, and getCertificate returns the matching certificate for each value of the
        // flag.
        String signature = util.signPlainData("KALKAN", "text", CryptoUtil.PKCS12, dir.getPath(), "gost", PASS, true);
        assertTrue(util.verifyPlainData("KALKAN", "text", signature, auth.cert));
        assertFalse(util.verifyPlainData("KALKAN", "text", signature, sign.cert));
        assertEquals(auth.cert, util.getCertificate("KALKAN", CryptoUtil.PKCS12, dir.getPath(), "gost", PASS, true));
        assertEquals(sign.cert, util.getCertificate("KALKAN", CryptoUtil.PKCS12, dir.getPath(), "gost", PASS, false));
    }

    @Test
    void signsAndVerifiesBytesBase64AndFilesWithGostAndRsa() throws Exception {
        File data = new File(dir, "data.bin");
        Files.write(data.toPath(), new byte[] { 1, 2, 3 });
        for (TestPki key : Arrays.asList(sign, rsaSign)) {
            // Each key signs the same three bytes in three forms: as a raw array, as Base64
            // ("AQID" encodes 1, 2, 3) and as a file path. GOST and RSA thus both go through every
            // input form.
            byte[] signature = util.signData("KALKAN", new byte[] { 1, 2, 3 }, key.keys.getPrivate(), null);
            assertTrue(util.verifySignature("KALKAN", new byte[] { 1, 2, 3 }, signature, key.cert));
            assertFalse(util.verifySignature("KALKAN", new byte[] { 1, 2, 4 }, signature, key.cert));
            String b64 = util.signDataB64("KALKAN", "AQID", key.keys.getPrivate(), null);
            assertTrue(util.verifySignatureB64("KALKAN", "AQID", b64, key.cert));
            String fromFile = util.signData("KALKAN", data.getPath(), key.keys.getPrivate(), null);
            assertTrue(util.verifySignature("KALKAN", data.getPath(), fromFile, key.cert));
        }
    }

    @Test
    void signsXmlEnvelopedAndDetectsChanges() throws Exception {
        File xml = new File(dir, "doc.xml");
        Files.write(xml.toPath(), "<doc><a>1</a></doc>".getBytes());
        for (String store : Arrays.asList("gost", "rsa")) {
            File signed = new File(dir, store + "-signed.xml");
            assertTrue(util.signXmlFile("KALKAN", xml.getPath(), signed.getPath(), CryptoUtil.PKCS12, dir.getPath(), store, PASS));
            assertTrue(util.verifyXmlFile(signed.getPath()));
            String text = new String(Files.readAllBytes(signed.toPath()), "UTF-8");
            // The signed file names its signature method, and that name differs between the GOST
            // store and the RSA store.
            assertTrue(text.contains(store.equals("gost") ? "#gost34310-gost34311" : "xmldsig-more#rsa-sha256"));
            // Changing only the element content after signing must make the enveloped signature
            // fail.
            Files.write(signed.toPath(), text.replace("<a>1</a>", "<a>2</a>").getBytes("UTF-8"));
            assertFalse(util.verifyXmlFile(signed.getPath()));
        }
    }

    @Test
    void checksCertificateSignAgainstFolder() throws Exception {
        // trusted holds both real CAs and other holds an unrelated GOST CA. missing is never
        // created, so only the first folder can vouch for either signer.
        ca.cer(new File(dir, "trusted/ca.cer"));
        new TestPki(true, "CN=Other CA").cer(new File(dir, "other/ca.cer"));
        rsaCa.cer(new File(dir, "trusted/rsa-ca.cer"));
        assertTrue(util.checkCertificateSign(sign.cert, "KALKAN", new File(dir, "trusted").getPath()));
        // Confirms that the RSA certificate is signed with SHA256withRSA, the algorithm TestPki
        // picks for RSA keys, before it is checked against the folder.
        assertEquals("1.2.840.113549.1.1.11", rsaSign.cert.getSigAlgOID());
        assertTrue(util.checkCertificateSign(rsaSign.cert, "KALKAN", new File(dir, "trusted").getPath()));
        assertFalse(util.checkCertificateSign(sign.cert, "KALKAN", new File(dir, "other").getPath()));
        assertFalse(util.checkCertificateSign(sign.cert, "KALKAN", new File(dir, "missing").getPath()));
    }

    @Test
    void exportsCertificatesAndReadsThemBack() throws Exception {
        // The certificate is exported by store name and then read back with the CER type under the
        // same name. It equals sign.cert, so the export takes the signing key.
        util.exportCertificate("KALKAN", CryptoUtil.PKCS12, dir.getPath(), "gost", PASS);
        assertEquals(sign.cert, util.getCertificate("KALKAN", CryptoUtil.CER, dir.getPath(), "gost", null, false));

        // Both exported.cer and exported-b64.cer are read from dir, and each must parse back to
        // the RSA signer's certificate.
        CryptoUtil.exportCertFromP12(new File(dir, "rsa.p12").getPath(), PASS, "exported");
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (String name : Arrays.asList("exported.cer", "exported-b64.cer")) {
            try (FileInputStream in = new FileInputStream(new File(dir, name))) {
                assertEquals(rsaSign.cert, factory.generateCertificate(in));
            }
        }
    }

    @Test
    void opensStoresAndListsAliases() throws Exception {
        File p12 = new File(dir, "gost.p12");
        KeyStore store = util.getStore("KALKAN", CryptoUtil.PKCS12, dir.getPath(), "gost", PASS);
        // The aliases are sorted before comparing, so the order in which the store lists them does
        // not matter.
        assertEquals(Arrays.asList("auth", "sign"), util.getPrivateKeyAliases(store).stream().sorted().toList());
        // With the flag false, the signing alias is chosen.
        assertEquals("sign", util.getPrivateKeyAlias(store, false));
        assertEquals("AKJaCartaStore", util.getStoreNameByType(CryptoUtil.ST_JACARTA));
        // readBytesFromFile must return the file's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(p12.toPath()), CryptoUtil.readBytesFromFile(p12.getPath()));
    }
}
