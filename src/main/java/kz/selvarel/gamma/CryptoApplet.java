package kz.selvarel.gamma;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Each method runs inside doPrivileged, so CryptoUtil runs with this code's own permissions
 * whatever the caller holds.
 */
public class CryptoApplet {

    /**
     * These separators are matched literally in main, with the pipes escaped for the regex:
     * readers.split("\\|row\\|") and then "\\|col\\|".
     */
    public static String COLUMN_SEPARATOR = "|col|";
    public static String ROW_SEPARATOR = "|row|";

    /**
     * Reader names passed as the storage argument in main.
     */
    public static String D_ETOKEN = "Aladdin Token JC 0";
    public static String D_KAZTOKEN = "DigiFlow LLP. KAZTOKEN 0";

    /**
     * Returns rows joined by ROW_SEPARATOR, with columns joined by COLUMN_SEPARATOR inside each
     * row. main uses column 0 as the storage name.
     */
    public String getReaders() {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().getReaders();
            }
        });
    }

    /**
     * Runs without doPrivileged, unlike the other methods.
     */
    public String generateName() {
        return CryptoUtil.getInstance().generateName();
    }

    public String createPkcs10(final String storage, final String alias, final String keyAlias, final String dn, final String encryptedPass) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().createPkcs10(storage, alias, keyAlias, dn, encryptedPass);
            }
        });
    }

    public String createPkcs7(final String storage, final String alias, final String keyAlias, final String encryptedPass, final String post) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().createPkcs7(storage, alias, keyAlias, encryptedPass, post);
            }
        });
    }

    public String saveCertificate(final String certStr, final String storage, final String alias, final String keyAlias, final String encryptedPass) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().saveCertificate(certStr, storage, alias, keyAlias, encryptedPass);
            }
        });
    }

    public String haveCertificate(final String storage, final String alias, final String keyAlias, final String encryptedPass) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().haveCertificate(storage, alias, keyAlias, encryptedPass);
            }
        });
    }

    public String getCertificates(final String storage, final String alias, final String encryptedPass) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().getCertificates(storage, alias, encryptedPass);
            }
        });
    }

    /**
     * Same as the three-argument form, with the IIN and BIN values passed through to CryptoUtil.
     */
    public String getCertificates(final String storage, final String alias, final String encryptedPass, final String iin, final String bin) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().getCertificates(storage, alias, encryptedPass, iin, bin);
            }
        });
    }

    public String deleteCertificate(final String storage, final String alias, final String encryptedPass, final String commonName) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().deleteCertificate(storage, alias, encryptedPass, commonName);
            }
        });
    }

    /**
     * Manual check that lists the readers and certificates and then builds a PKCS#10 and a PKCS#7.
     */
    public static void main(String[] args) {
        CryptoApplet cryptoApplet = new CryptoApplet();
        String readers = cryptoApplet.getReaders();
        System.out.println("Readers: " + readers);
        String[] allR = readers.split("\\|row\\|");
        for (String r : allR) {
            String[] detail = r.split("\\|col\\|");
            // The return value is discarded. Only the side effects of the call are exercised.
            cryptoApplet.getCertificates(detail[0], "gost", "12345678");
        }

        String uid = cryptoApplet.generateName();
        String dn = "E=user@mail.example,O=Агентство Республики Казахстан по делам государственной службы и противодействию коррупции,SERIALNUMBER=IIN000000000000,GIVENNAME=Иванович,CN=Иванов Иван,OU=BIN000000000000,ST=Астана,C=KZ";
        String p10 = cryptoApplet.createPkcs10(D_KAZTOKEN, "gost", uid, dn, "12345678");
        System.out.println(p10);
        // Takes the part of the PKCS#10 result before the first '|'. If there is no '|', indexOf
        // returns -1 and substring throws.
        String post = p10.substring(0, p10.indexOf('|'));
        System.out.println(post);
        // Uses a fixed key alias, not the uid generated above.
        String p7b = cryptoApplet.createPkcs7(D_KAZTOKEN, "gost", "171204121425132", "12345678", post);
        System.out.println(p7b);
    }

}
