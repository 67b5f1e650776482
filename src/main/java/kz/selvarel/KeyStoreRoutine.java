/*
 * Builds and loads KALKAN-provider KeyStore instances from an integer store type, and lists their
 * aliases. getStore maps the type to a provider store name and picks an input stream: a PKCS12
 * file, the caller's source string, or a token slot list. It then loads the store with the
 * password inside a privileged block. Opening the file and loading the store both go through
 * AccessController.doPrivileged, so their checked exceptions surface wrapped in
 * PrivilegedActionException. One shared instance is created lazily on the first getInstance call.
 */
package kz.selvarel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import kz.selvarel.kalkan.KalkanStoreConstants;
import kz.selvarel.kalkan.Storage;
import kz.selvarel.kalkan.TokenUtil;
import kz.gov.pki.kalkan.util.io.Streams;

public class KeyStoreRoutine {
    private static KeyStoreRoutine instance = null;

    public static KeyStoreRoutine getInstance() {
        if (instance == null)
            instance = new KeyStoreRoutine();
        return instance;
    }

    public static String getStoreNameByType(int storeType) {
        return KalkanStoreConstants.StoreType(storeType);
    }

    // returns instance of java.security.KeyStore that is used by the library
    public KeyStore getStore(int storeType, String source, String password)
            throws KeyStoreException, NoSuchProviderException,
            FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException,
            PrivilegedActionException {

        // Unmapped types map to an empty store name here (see KalkanStoreConstants.StoreType).
        KeyStore ks = KeyStore.getInstance(getStoreNameByType(storeType), "KALKAN");

        InputStream in = null;
        // For PKCS12 the source is always a file path and is opened as a file; for every other
        // type a non-empty source is used as the store's content string.
        if (storeType == KalkanStoreConstants.ST_PKCS12) {
            in = doPrivilegedInStream(source);
        } else if (source != null && source.length() != 0) {
            in = Streams.fromString(source);
        } else {
            // Only token kinds get a stream here, built from their slot list; other kinds leave
            // the stream null, and KeyStore.load with a null stream initializes an empty store.
            Storage storage = Storage.get(storeType);
            if (storage.isToken())
                in = Streams.fromString(TokenUtil.loadSlotList(storage.getName()));
        }
        // The stream is closed once loaded, whether or not the load succeeds.
        try {
            doPrivilegedLoadKeyStore(ks, in, password);
        } finally {
            if (in != null)
                in.close();
        }
        return ks;
    }


    /**
     * Joins all aliases with '|' in enumeration order, so aliases a and b give "a|b"; an empty
     * store gives "".
     */
    public String getAliases(KeyStore keyStore) throws KeyStoreException {
        Enumeration keyaliases = keyStore.aliases();
        String aliases = "";
        while (keyaliases.hasMoreElements()) {
            if (aliases != null && aliases.length() > 0)
                aliases += "|";

            aliases += (String) keyaliases.nextElement();
        }
        return aliases;
    }

    private FileInputStream doPrivilegedInStream(final String storePath) throws PrivilegedActionException {
        return AccessController.doPrivileged(new PrivilegedExceptionAction<FileInputStream>() {
            public FileInputStream run() throws Exception {
                return new FileInputStream(storePath);
            }
        });
    }

    private void doPrivilegedLoadKeyStore(final KeyStore keyStore, final InputStream inputStream, final String password) throws PrivilegedActionException {
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            public Object run() throws Exception {
                // password must be non-null, because it is converted to a char array before the
                // load.
                keyStore.load(inputStream, password.toCharArray());
                return null;
            }
        });
    }
}
