/*
 * Sets up a folder per reader, each holding a token.properties with the PIN and serial. Keys are
 * requested through createPkcs10 and then certified by a throwaway GOST CA in enroll. Later tests
 * check the applet's listing, signing and deletion by splitting its "|row|"/"|col|" strings.
 * Failures come back as texts that begin with "[ERROR: ", so they are compared verbatim.
 */
package kz.selvarel.gamma;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives CryptoApplet as a web page would against a token kept in a temporary folder. CryptoUtil
 * is a singleton and the token lasts for the whole class, so every test uses its own key names.
 */
class CryptoAppletTest {

    /**
     * R is the reader every test works on, and OK is the exact text saveCertificate returns on
     * success.
     */
    static final String R = CryptoApplet.D_KAZTOKEN, PIN = "12345678", OK = "Сертификат успешно установлен!";
    static final Provider BC = new BouncyCastleProvider();
    static final CryptoApplet applet = new CryptoApplet();
    static KeyPair ca;

    @TempDir
    static Path dir;

    @BeforeAll
    static void token() throws Exception {
        // Each reader gets a folder holding token.properties, with the PIN and the serial 0042
        // that createPkcs10 reports back.
        for (String reader : new String[] { R, CryptoApplet.D_ETOKEN }) {
            Files.writeString(Files.createDirectories(dir.resolve(reader)).resolve("token.properties"), "pin=" + PIN + "\nserial=0042\n");
        }
        // Set before any applet call touches a reader.
        System.setProperty("gamma.devices", dir.toString());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", BC);
        generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
        ca = generator.generateKeyPair();
        // Leaves a key without a certificate on the token before any test runs.
        p10("blank");
    }

    static String dn(String name) {
        // Every name shares the same IIN and BIN, so the filter tests match every key; only the CN
        // varies.
        return "E=user@mail.example,SERIALNUMBER=IIN123456789012,GIVENNAME=Иванович,CN=Иванов " + name + ",OU=BIN987654321098,C=KZ";
    }

    /** Requests a key which, as on a device, holds an empty certificate blob until one is saved. */
    static String[] p10(String name) throws Exception {
        // createPkcs10 answers six "|"-separated fields. If the count check fails, the first field
        // is shown as the message, which carries the error text.
        String[] parts = applet.createPkcs10(R, "gost", name, dn(name), PIN).split("\\|");
        assertEquals(6, parts.length, parts[0]);
        // Writes the empty name.cer for which haveCertificate in enroll must still answer "false".
        Files.write(dir.resolve(R).resolve(name + ".cer"), new byte[0]);
        return parts;
    }

    /** Requests a key, issues its certificate with the test CA and saves it on the token. */
    static X509CertificateHolder enroll(String name) throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(p10(name)[0]));
        Date now = new Date();
        // The test CA issues a one-day certificate for the requested subject and key, using the
        // current time in milliseconds as the serial.
        X509CertificateHolder cert = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(now.getTime()), now,
                new Date(now.getTime() + 86400000L), req.getSubject(), req.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("GOST3411withECGOST3410").setProvider(BC).build(ca.getPrivate()));
        // haveCertificate must change from "false" to "true" across the save.
        assertEquals("false", applet.haveCertificate(R, "gost", name, PIN));
        assertEquals(OK, applet.saveCertificate(Base64.toBase64String(cert.getEncoded()), R, "gost", name, PIN));
        assertEquals("true", applet.haveCertificate(R, "gost", name, PIN));
        return cert;
    }

    /**
     * Rows are split on "|row|" and fields on "|col|". The row whose first field is the key name
     * is returned; otherwise the test fails, and fail's generic return type fits the String[]
     * result.
     */
    static String[] row(String rows, String name) {
        for (String row : rows.split("\\|row\\|")) {
            if (row.startsWith(name + "|col|")) {
                return row.split("\\|col\\|");
            }
        }
        return fail("no row for " + name + " in " + rows);
    }

    @Test
    void readersAndName() {
        // eToken comes before KAZToken, each given as a reader id followed by a display name.
        assertEquals(CryptoApplet.D_ETOKEN + "|col|e-Token|row|" + R + "|col|KAZToken", applet.getReaders());
        // Generated names are exactly fifteen digits.
        assertTrue(applet.generateName().matches("\\d{15}"));
    }

    @Test
    void createPkcs10() throws Exception {
        String[] p = p10("p10");
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(p[0]));
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(req.getSubjectPublicKeyInfo())));
        assertEquals(new X500Name(dn("p10")), req.getSubject());
        ASN1ObjectIdentifier template = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2");
        // The request carries the template attribute as a BMP string.
        assertEquals("CN=GOST_RAUTIL_USER_1Y,O=Template,C=KZ",
                DERBMPString.getInstance(req.getAttributes(template)[0].getAttrValues().getObjectAt(0)).getString());
        // Fields 1, 2, 3 and 5 echo the reader, the DN, the key name and the serial from
        // token.properties.
        assertEquals(R + "|" + dn("p10") + "|p10|0042", p[1] + "|" + p[2] + "|" + p[3] + "|" + p[5]);
        // the public key column holds the key's two 32-byte halves, each turned around
        byte[] raw = ASN1OctetString.getInstance(req.getSubjectPublicKeyInfo().parsePublicKey()).getOctets();
        byte[] shown = Base64.decode(p[4]);
        // For example, shown[0] is raw[31] and shown[32] is raw[63].
        for (int i = 0; i < 32; i++) {
            assertEquals(raw[31 - i], shown[i]);
            assertEquals(raw[63 - i], shown[32 + i]);
        }
    }

    @Test
    void saveCertificateOnlyOnce() throws Exception {
        X509CertificateHolder cert = enroll("save");
        // A second save for a key that already has a certificate is refused.
        assertEquals("[ERROR: Для выбранного ключа уже установлен сертификат!",
                applet.saveCertificate(Base64.toBase64String(cert.getEncoded()), R, "gost", "save", PIN));
    }

    @Test
    void getCertificates() throws Exception {
        X509CertificateHolder cert = enroll("list");
        String[] col = row(applet.getCertificates(R, "gost", PIN), "list");
        assertEquals(Base64.toBase64String(cert.getEncoded()), col[3]);
        // The subject column lists the DN's attributes in reverse order.
        assertEquals("C=KZ,OU=BIN987654321098,CN=Иванов list,GIVENNAME=Иванович,SERIALNUMBER=IIN123456789012,E=user@mail.example", col[5]);
        String end = new SimpleDateFormat("dd.MM.yyyy").format(cert.getNotAfter());
        // The display column joins the IIN, the upper-cased CN and given name, and the expiry date
        // as dd.MM.yyyy. Column 7 repeats that date on its own.
        assertEquals("IIN123456789012, ИВАНОВ LIST ИВАНОВИЧ (" + end + ")", col[6]);
        assertEquals(end, col[7]);
        // Filtering by the IIN and BIN digits, without their prefixes, still finds the key. An IIN
        // that matches nothing gives an error naming both values, with a null BIN printed as null.
        row(applet.getCertificates(R, "gost", PIN, "123456789012", "987654321098"), "list");
        assertEquals("[ERROR: Сертификаты для ИИН: 999999999999, BIN: null на носителе не обнаружены!",
                applet.getCertificates(R, "gost", PIN, "999999999999", null));
    }

    @Test
    void createPkcs7() throws Exception {
        X509CertificateHolder cert = enroll("p7");
        byte[] data = "данные для подписи".getBytes(StandardCharsets.UTF_8);
        // The data goes in and the CMS signature comes out as Base64. The content is encapsulated,
        // so it can be read back from the signature itself.
        CMSSignedData signed = new CMSSignedData(Base64.decode(applet.createPkcs7(R, "gost", "p7", PIN, Base64.toBase64String(data))));
        assertArrayEquals(data, (byte[]) signed.getSignedContent().getContent());
        assertEquals(1, signed.getSignerInfos().size());
        SignerInformation signer = signed.getSignerInfos().iterator().next();
        // The signer's digest algorithm must be exactly this OID.
        assertEquals("1.2.643.2.2.9", signer.getDigestAlgOID());
        // The certificate embedded for the signer is the enrolled one, and it verifies the
        // signature.
        assertEquals(cert, signed.getCertificates().getMatches(signer.getSID()).iterator().next());
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert)));
    }

    @Test
    void deleteCertificateByNameAndByDn() throws Exception {
        enroll("del1");
        enroll("del2");
        // Deleting by key name and deleting by subject DN both answer an empty string on success.
        assertEquals("", applet.deleteCertificate(R, "gost", PIN, "del1"));
        String subject = row(applet.getCertificates(R, "gost", PIN), "del2")[5];
        assertEquals("", applet.deleteCertificate(R, "gost", PIN, subject));
        for (String name : new String[] { "del1", "del2" }) {
            // After deletion the private key is gone as well, not only the certificate.
            assertEquals("[ERROR: Не обнаружен закрытый ключ на носителе!", applet.haveCertificate(R, "gost", name, PIN));
        }
        // Deleting the same key again reports that it is not found.
        assertEquals("[ERROR: Ключ для удаления (del1) на носителе не обнаружен!", applet.deleteCertificate(R, "gost", PIN, "del1"));
    }

    @Test
    void passwordsAndUnknownKeys() {
        // The PIN written into token.properties passes, and another value fails.
        assertTrue(CryptoUtil.getInstance().checkPassword(R, PIN));
        assertFalse(CryptoUtil.getInstance().checkPassword(R, "87654321"));
        // A wrong PIN stops createPkcs10 with an error text instead of a request.
        assertEquals("[ERROR: Неверный пароль для ключевого носителя!", applet.createPkcs10(R, "gost", "pw", dn("pw"), "87654321"));
        // An unknown key name gives an error that names the uid.
        assertEquals("[ERROR: Закрытый ключ не найден для uid = nokey", applet.createPkcs7(R, "gost", "nokey", PIN, "AAAA"));
    }

    @Test
    void mainRunsAgainstTheToken() {
        // main, called with no arguments, must run against the token without throwing.
        assertDoesNotThrow(() -> CryptoApplet.main(new String[0]));
    }
}
