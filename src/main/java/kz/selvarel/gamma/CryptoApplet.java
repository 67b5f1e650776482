/*
 * Exposes reader and certificate operations as public methods that return strings, each delegating
 * to the shared CryptoUtil instance. All but generateName run the delegated call inside
 * AccessController.doPrivileged, so the privileged code's own permissions apply rather than the
 * caller's. Results come back as delimited strings (see COLUMN_SEPARATOR and ROW_SEPARATOR). main
 * serves as a manual run: it lists readers, queries certificates on each, then creates a PKCS#10
 * request and a PKCS#7 over part of it.
 */
package kz.selvarel.gamma;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class CryptoApplet {

    /**
     * These separators are literal text; callers splitting on them with String.split must escape
     * the '|' characters, as main does.
     */
    public static String COLUMN_SEPARATOR = "|col|";
    public static String ROW_SEPARATOR = "|row|";

    /**
     * Reader names passed as the reader argument in main.
     */
    public static String D_ETOKEN = "Aladdin Token JC 0";
    public static String D_KAZTOKEN = "DigiFlow LLP. KAZTOKEN 0";

    /**
     * Returns rows joined by ROW_SEPARATOR, with columns joined by COLUMN_SEPARATOR inside each
     * row. main uses column 0 as the reader name.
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
     * Unlike the other delegating methods, this one is not wrapped in doPrivileged, so it runs
     * with the caller's permissions.
     */
    public String generateName() {
        return CryptoUtil.getInstance().generateName();
    }

    public String createPkcs10(final String reader, final String algorithm, final String keyName, final String dn, final String password) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().createPkcs10(reader, algorithm, keyName, dn, password);
            }
        });
    }

    public String createPkcs7(final String reader, final String algorithm, final String keyName, final String password, final String data) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().createPkcs7(reader, algorithm, keyName, password, data);
            }
        });
    }

    public String saveCertificate(final String certificate, final String reader, final String algorithm, final String keyName, final String password) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().saveCertificate(certificate, reader, algorithm, keyName, password);
            }
        });
    }

    public String haveCertificate(final String reader, final String algorithm, final String keyName, final String password) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().haveCertificate(reader, algorithm, keyName, password);
            }
        });
    }

    public String getCertificates(final String reader, final String algorithm, final String password) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().getCertificates(reader, algorithm, password);
            }
        });
    }

    /**
     * Same as the three-argument form, but also forwards iin and bin to CryptoUtil.
     */
    public String getCertificates(final String reader, final String algorithm, final String password, final String iin, final String bin) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().getCertificates(reader, algorithm, password, iin, bin);
            }
        });
    }

    public String deleteCertificate(final String reader, final String algorithm, final String password, final String nameOrDnKey) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return CryptoUtil.getInstance().deleteCertificate(reader, algorithm, password, nameOrDnKey);
            }
        });
    }

    /**
     * Runs against fixed reader, algorithm and password values; args is never read.
     */
    public static void main(String[] args) {
        CryptoApplet cryptoApplet = new CryptoApplet();
        String readers = cryptoApplet.getReaders();
        System.out.println("Readers: " + readers);
        // A result with no rows still splits into one empty string, so the loop then runs once
        // with an empty reader name.
        String[] rows = readers.split("\\|row\\|");
        for (String row : rows) {
            String[] columns = row.split("\\|col\\|");
            // The result is discarded; the call only exercises the lookup for each reader.
            cryptoApplet.getCertificates(columns[0], "gost", "12345678");
        }

        String uid = cryptoApplet.generateName();
        String dn = "E=user@mail.example,O=Агентство Республики Казахстан по делам государственной службы и противодействию коррупции,SERIALNUMBER=IIN000000000000,GIVENNAME=Иванович,CN=Иванов Иван,OU=BIN000000000000,ST=Астана,C=KZ";
        String p10 = cryptoApplet.createPkcs10(D_KAZTOKEN, "gost", uid, dn, "12345678");
        System.out.println(p10);
        // Keeps the text before the first '|'; if the result has no '|', indexOf returns -1 and
        // substring throws StringIndexOutOfBoundsException.
        String post = p10.substring(0, p10.indexOf('|'));
        System.out.println(post);
        // Signs that prefix with a fixed key name, not with the uid generated above.
        String p7b = cryptoApplet.createPkcs7(D_KAZTOKEN, "gost", "171204121425132", "12345678", post);
        System.out.println(p7b);
    }

}
