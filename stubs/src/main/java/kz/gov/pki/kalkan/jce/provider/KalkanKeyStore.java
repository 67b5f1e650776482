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
    private KeyStoreSpi store;

    public KalkanKeyStore(String storeName) {
        this.storeName = storeName;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        store = (KeyStoreSpi) KalkanProvider.BC.getService("KeyStore", "PKCS12").newInstance(null);
        if ("PKCS12".equals(storeName)) {
            store.engineLoad(stream, password);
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
            store.engineLoad(null, null);
            return;
        }
        String slot = new String(Streams.readAll(stream)).split("\\|")[0];
        try (InputStream in = new FileInputStream(new File(tokens, slot + ".p12"))) {
            store.engineLoad(in, password);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        return slots.isEmpty() ? store.engineAliases() : Collections.enumeration(slots);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        return store.engineGetKey(alias, password);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return store.engineGetCertificateChain(alias);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return store.engineGetCertificate(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return store.engineGetCreationDate(alias);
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
        return store.engineIsKeyEntry(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return store.engineIsCertificateEntry(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return store.engineGetCertificateAlias(cert);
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
