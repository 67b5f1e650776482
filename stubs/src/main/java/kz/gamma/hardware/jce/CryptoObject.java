/*
 * Stand-in for the Gamma device library's CryptoObject: the token itself, a device, plain
 * stand-in keeping the token in a folder. The folder (see DeviceList) holds token.properties with
 * the token's pin and serial, and per key <name>.pri and <name>.pub (the encoded private and
 * public key) and <name>.cer (the certificate blob), so keys last from run to run.
 */
package kz.gamma.hardware.jce;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import kz.gamma.hardware.crypto.DeviceList;

public class CryptoObject {

    private static final Provider PROVIDER = new BouncyCastleProvider();
    private static final String CURVE = "GostR3410-2001-CryptoPro-A";
    private static final String SIGNATURE = "GOST3411withECGOST3410";

    private final File folder;
    private final String pin;
    private final String serial;

    private CryptoObject(File folder, String pin, String serial) {
        this.folder = folder;
        this.pin = pin;
        this.serial = serial;
    }

    /**
     * The token in the reader named by "reader"; the stand-in's token knows GOST only, so
     * "algorithm" is not looked at. Throws when no token sits in that reader.
     */
    public static CryptoObject getInstance(Map<?, ?> parameters) throws IOException {
        File folder = new File(DeviceList.folder(), String.valueOf(parameters.get("reader")));
        Properties token = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, DeviceList.TOKEN_FILE))) {
            token.load(in);
        }
        return new CryptoObject(folder, token.getProperty("pin"), token.getProperty("serial"));
    }

    /**
     * True for the PIN; throws for any other password.
     */
    public boolean checkPassword(String password) throws GeneralSecurityException {
        if (pin == null || !pin.equals(password)) {
            throw new GeneralSecurityException("wrong PIN");
        }
        return true;
    }

    public String getSerialNumber() {
        return serial;
    }

    /**
     * The keys on the token, sorted by name.
     */
    public Enumeration<JCEKeyPair> getKeyList(String password) {
        String[] files = folder.list();
        Arrays.sort(files);
        List<JCEKeyPair> result = new ArrayList<JCEKeyPair>();
        try {
            for (String file : files) {
                if (file.endsWith(".pri")) {
                    result.add(keyPair(file.substring(0, file.length() - 4)));
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return Collections.enumeration(result);
    }

    /**
     * Makes a GOST R 34.10-2001 key pair under that name, whatever the device key type asked for.
     */
    public JCEKeyPair createKey(int type, String name, String password) throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", PROVIDER);
        generator.initialize(new ECGenParameterSpec(CURVE));
        KeyPair pair = generator.generateKeyPair();
        Files.write(file(name, ".pub").toPath(), pair.getPublic().getEncoded());
        Files.write(file(name, ".pri").toPath(), pair.getPrivate().getEncoded());
        return keyPair(name);
    }

    /**
     * Stores the blob as given as the key's certificate.
     */
    public void setCertificate(byte[] certificate, JCEPrivateKey privateKey) throws IOException {
        Files.write(file(privateKey.getName(), ".cer").toPath(), certificate);
    }

    /**
     * Removes the key and its certificate; a name that no key has changes nothing.
     */
    public void deleteKey(String name, String password) throws IOException {
        Files.deleteIfExists(file(name, ".cer").toPath());
        Files.deleteIfExists(file(name, ".pri").toPath());
        Files.deleteIfExists(file(name, ".pub").toPath());
    }

    /**
     * Signs the data on the token with the named key.
     */
    byte[] sign(JCEPrivateKey privateKey, byte[] data) throws GeneralSecurityException, IOException {
        byte[] encoded = Files.readAllBytes(file(privateKey.getName(), ".pri").toPath());
        Signature signature = Signature.getInstance(SIGNATURE, PROVIDER);
        signature.initSign(KeyFactory.getInstance("ECGOST3410", PROVIDER).generatePrivate(new PKCS8EncodedKeySpec(encoded)));
        signature.update(data);
        return signature.sign();
    }

    private JCEKeyPair keyPair(String name) throws IOException {
        JCEPublicKey publicKey = new JCEPublicKey(Files.readAllBytes(file(name, ".pub").toPath()));
        File cer = file(name, ".cer");
        byte[] certBlob = cer.exists() ? Files.readAllBytes(cer.toPath()) : null;
        return new JCEKeyPair(new JCEPrivateKey(name), publicKey, certBlob);
    }

    private File file(String name, String extension) {
        return new File(folder, name + extension);
    }
}
