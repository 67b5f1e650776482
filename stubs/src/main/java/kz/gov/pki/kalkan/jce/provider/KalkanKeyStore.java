/*
 * Stand-in for the KALKAN provider's key stores, over Bouncy Castle's PKCS12 key store.
 *
 * "PKCS12" loads a PKCS#12 file from the stream. The token stores ("AKKaztokenStore",
 * "AKKZIDCardStore", "AKEToken72KStore", "AKJaCartaStore") stand in for devices: the folder named
 * by the system property "kalkan.tokens" holds one folder per store name, and in it one PKCS#12
 * file per attached token, "<slot>.p12", protected by the token's PIN. Loaded with a null stream, a
 * token store lists the attached slots as its aliases; loaded from a slot-list text ("slot|slot"),
 * it opens the first slot listed with the given PIN and serves that token's keys and certificates.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.util.io.Streams;

public class KalkanKeyStore extends KeyStoreSpi {

    private final String storeName;
    private final List<String> slots = new ArrayList<String>();
    private KeyStore store;

    public KalkanKeyStore(String storeName) {
        this.storeName = storeName;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            store = KeyStore.getInstance("PKCS12", KalkanProvider.BC);
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
        if ("PKCS12".equals(storeName)) {
            store.load(stream, password);
            return;
        }
        File tokens = new File(System.getProperty("kalkan.tokens", "tokens"), storeName);
        if (stream == null) {
            File[] files = tokens.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".p12")) {
                        slots.add(file.getName().substring(0, file.getName().length() - 4));
                    }
                }
            }
            Collections.sort(slots);
            store.load(null, null);
            return;
        }
        String slot = new String(Streams.readAll(stream)).split("\\|")[0];
        InputStream in = new FileInputStream(new File(tokens, slot + ".p12"));
        try {
            store.load(in, password);
        } finally {
            in.close();
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        try {
            return slots.isEmpty() ? store.aliases() : Collections.enumeration(slots);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return store.getKey(alias, password);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        try {
            return store.getCertificateChain(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        try {
            return store.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        try {
            return store.getCreationDate(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return Collections.list(engineAliases()).contains(alias);
    }

    @Override
    public int engineSize() {
        return Collections.list(engineAliases()).size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        try {
            return store.isKeyEntry(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        try {
            return store.isCertificateEntry(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            return store.getCertificateAlias(cert);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    // The project only reads key stores; the stand-in's stores are read-only.

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("read-only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("read-only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("read-only");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("read-only");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        throw new IOException("read-only");
    }
}
