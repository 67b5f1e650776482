/*
 * Builds PKI material for the tests with Bouncy Castle. Keys are either EC GOST 34.10 on the
 * CryptoPro-A curve or 1024-bit RSA, and certificates are either self-signed or issued by another
 * TestPki. The class also writes PKCS#12 files, DER certificate files and signed CRLs. Each
 * instance owns one key pair and its certificate. A CA instance is passed to the issuing
 * constructor, and later signs CRLs with the same private key.
 */
package kz.selvarel;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test keys, certificates, PKCS#12 files and CRLs, made with Bouncy Castle.
 */
public class TestPki {
    public static final Provider BC = new BouncyCastleProvider();
    public static final long DAY = 86400000L;
    /**
     * A shared counter seeded from the clock and incremented for every certificate, so serials
     * differ within a run, as CRL entries matched by serial require.
     */
    private static long serial = System.currentTimeMillis();

    public final KeyPair keys;
    public final X509Certificate cert;

    /** A self-signed CA, GOST or RSA. */
    public TestPki(boolean gost, String dn) throws Exception {
        // Self-signed with the 0..1 day window, so the certificate is valid from a day ago to a
        // day ahead.
        this(gost, dn, null, null, 0, 1);
    }

    /** A certificate for a new key, issued by ca; usage is an extended key usage or, if null, none. */
    public TestPki(boolean gost, String dn, TestPki ca, KeyPurposeId usage, int fromDays, int toDays) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(gost ? "ECGOST3410" : "RSA", BC);
        if (gost) {
            generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
        } else {
            generator.initialize(1024);
        }
        keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        // notBefore lies one day before the fromDays offset. So 0..365 runs from yesterday to a
        // year ahead, and -9..-1 runs from ten days ago to yesterday. The issuer name is taken
        // from the CA certificate's encoded subject, so it matches byte for byte.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca == null ? new X500Name(dn) : X500Name.getInstance(ca.cert.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(serial++), new Date(now + fromDays * DAY - DAY), new Date(now + toDays * DAY), new X500Name(dn), keys.getPublic());
        // An issued certificate gets only the requested extended key usage. A self-signed
        // certificate without a usage gets a critical keyUsage for signing certificates and CRLs.
        // An issued certificate without a usage gets no extension at all.
        if (usage != null) {
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(usage));
        } else if (ca == null) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        }
        // Issued certificates are signed with the CA's private key, and self-signed ones with
        // their own.
        PrivateKey signer = ca == null ? keys.getPrivate() : ca.keys.getPrivate();
        cert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(builder.build(
                signer(signer)));
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        // The algorithm follows the key: RSA keys use SHA256withRSA, and any other key uses GOST
        // 34.11 with EC GOST 34.10.
        return new JcaContentSignerBuilder(key.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "GOST3411withECGOST3410").setProvider(BC).build(key);
    }

    /** Writes a PKCS#12 file holding each key under its alias ("sign", "auth", ...). */
    public static File p12(File file, String password, Object... aliasesAndKeys) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12", BC);
        store.load(null, null);
        // The arguments alternate alias and TestPki. Each entry stores the private key with a
        // one-certificate chain, under the same password as the file itself.
        for (int i = 0; i < aliasesAndKeys.length; i += 2) {
            TestPki key = (TestPki) aliasesAndKeys[i + 1];
            store.setKeyEntry((String) aliasesAndKeys[i], key.keys.getPrivate(), password.toCharArray(), new X509Certificate[] { key.cert });
        }
        // Parent folders are created here, which crl does not do.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        return file;
    }

    /** Writes this CA's CRL listing the given certificates. */
    public File crl(File file, X509Certificate... revoked) throws Exception {
        // The CRL is issued under this certificate's subject and dated now, with no next-update
        // time. Called with no certificates, it lists none.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), new Date());
        for (X509Certificate certificate : revoked) {
            builder.addCRLEntry(certificate.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        }
        byte[] encoded = new JcaX509CRLConverter().setProvider(BC).getCRL(builder.build(
                signer(keys.getPrivate()))).getEncoded();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(encoded);
        }
        return file;
    }

    public File cer(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Writes the DER encoding, with no text armour.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(cert.getEncoded());
        }
        return file;
    }
}
