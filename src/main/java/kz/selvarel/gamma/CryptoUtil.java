/*
 * Wraps key-carrier and key-store operations as calls that take and return strings. These cover
 * listing readers, checking a carrier password, creating key pairs with PKCS#10 requests,
 * installing, listing and deleting certificates, and producing Base64 CMS signatures. Most device
 * methods build a CryptoObject from a reader/algorithm map and check the password first. They then
 * work on the key list that the password unlocks, usually finding a key by its private key name.
 * Failures come back as text starting with "[ERROR:", and tables are rows joined with
 * CryptoApplet's column and row separators. Store-based listing and signing go through
 * KeyStoreRoutine and the CryptoUtil in kz.selvarel, and selectFile shows a localized Swing file
 * chooser.
 */
package kz.selvarel.gamma;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

import kz.selvarel.KeyFileFilter;
import kz.selvarel.KeyStoreRoutine;
import kz.selvarel.i18n.LanguageUtil;
import kz.selvarel.kalkan.KalkanStoreConstants;
import kz.selvarel.kalkan.Storage;
import kz.selvarel.kalkan.TokenUtil;
import kz.gamma.hardware.asn1.ASN1InputStream;
import kz.gamma.hardware.asn1.ASN1Set;
import kz.gamma.hardware.asn1.cms.MSTemplate;
import kz.gamma.hardware.asn1.x509.X509CertificateStructure;
import kz.gamma.hardware.asn1.x509.X509Name;
import kz.gamma.hardware.cms.CMSProcessableByteArray;
import kz.gamma.hardware.cms.CMSSignedDataGenerator;
import kz.gamma.hardware.core.archive.GzipArchiver;
import kz.gamma.hardware.crypto.DeviceList;
import kz.gamma.hardware.crypto.params.DeviceParameter;
import kz.gamma.hardware.jce.CryptoObject;
import kz.gamma.hardware.jce.JCEKeyPair;
import kz.gamma.hardware.jce.JCESignature;
import kz.gamma.hardware.jce.Pkcs10RequestCreator;
import kz.gamma.hardware.util.UtilCM;
import kz.gamma.hardware.util.encoders.Base64;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.xmldsig.KncaXS;

public class CryptoUtil {

    /**
     * The single shared instance, created on the first getInstance call; its construction is what
     * registers the provider, so callers should obtain the object only through getInstance.
     */
    private static CryptoUtil instance;

    /**
     * Scans every installed JCA provider for one named "KALKAN"; only when none is found does it
     * add a KalkanProvider and load the XML security support, so building the object again does
     * not register the provider a second time.
     */
    private CryptoUtil() {
        boolean found = false;
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (provider.getName().equals("KALKAN")) {
                found = true;
            }
        }
        if (!found) {
            Security.addProvider(new KalkanProvider());
            KncaXS.loadXMLSecurity();
        }
    }

    /**
     * Lazily builds the instance on first use and returns that same object on every later call.
     */
    public static CryptoUtil getInstance() {
        if (instance == null) {
            instance = new CryptoUtil();
        }
        return instance;
    }

    /**
     * Maps the two device-name constants from CryptoApplet to display names; any other name is
     * returned unchanged.
     */
    private String getNormalName(String name) {
        if (CryptoApplet.D_ETOKEN.equals(name)) {
            return "e-Token";
        } else if (CryptoApplet.D_KAZTOKEN.equals(name)) {
            return "KAZToken";
        }
        return name;
    }

    /**
     * Builds one row per device found by DeviceList.listOfDevices(""), each row being the reader
     * name, a column separator and its display name from getNormalName.
     */
    public String getReaders() {
        StringBuilder sb = new StringBuilder();
        List<DeviceParameter> listOfDevices = DeviceList.listOfDevices("");
        for (DeviceParameter deviceParameter : listOfDevices) {
            sb.append(deviceParameter.getReaderName()).append(CryptoApplet.COLUMN_SEPARATOR);
            sb.append(getNormalName(deviceParameter.getReaderName()));
            sb.append(CryptoApplet.ROW_SEPARATOR);
        }
        // Removes the row separator appended after the last row: with readers A and B the result
        // is A, col, A, row, B, col, B, and with no devices it stays empty.
        if (sb.length() > 0) {
            sb.delete(sb.length() - CryptoApplet.ROW_SEPARATOR.length(), sb.length());
        }
        System.out.println(sb);
        return sb.toString();
    }

    public boolean checkPassword(String reader, String password) {
        try {
            // Device parameters are a raw map with the reader and a fixed "gost" algorithm;
            // CryptoObject.getInstance picks the device from them.
            Map mapParameters = new TreeMap();
            mapParameters.put("reader", reader);
            mapParameters.put("algorithm", "gost");
            CryptoObject cryptoObject = CryptoObject.getInstance(mapParameters);
            // The inner catch covers a failing check and the outer one a failing device lookup;
            // both report false rather than throwing.
            try {
                return cryptoObject.checkPassword(password);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Formats the current time as a 15-digit string, two digits each for year, month, day, hour,
     * minute and second, then three for milliseconds; two calls in the same millisecond return the
     * same name.
     */
    public String generateName() {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmssSSS");
        String result = format.format(new Date());
        System.out.println("generateName = " + result);
        return result;
    }

    /**
     * Signs Base64-encoded data with the named key and returns the Base64 of the encoded CMS
     * signed data, or an "[ERROR:" string; the steps run in the order device, password, key,
     * certificate, signature, and the first failing step picks the message.
     */
    public String createPkcs7(String reader, String algorithm, String keyName, String password, String dataToSignStr) {
        System.out.println("createPkcs7 = " + reader + ", " + algorithm + ", " + keyName + ", " + dataToSignStr);
        try {
            Map mapParameters = new TreeMap();
            mapParameters.put("reader", reader);
            mapParameters.put("algorithm", algorithm);
            CryptoObject model = CryptoObject.getInstance(mapParameters);
            // Only an exception thrown by checkPassword is reported as a wrong password; any later
            // exception falls to the general device error at the end.
            try {
                model.checkPassword(password);
            } catch (Exception ex) {
                return "[ERROR: Неверный пароль для ключевого носителя!";
            }

            String serialNumber = model.getSerialNumber();
            System.out.println(serialNumber);

            // A key that exists but has no certificate blob cannot sign and gets its own error
            // below.
            JCEKeyPair blobKey = findKeyPair(model, password, keyName);

            if (blobKey == null) {
                return "[ERROR: Закрытый ключ не найден для uid = " + keyName;
            }

            byte[] certificate = blobKey.getCertBlob();
            if (certificate == null || certificate.length == 0) {
                return "[ERROR: Для выбранного ключа не установлен сертификат!";
            }

            // The stored certificate blob is parsed as X.509 so it can both be embedded in the
            // output and named as the signer's certificate; JCESignature binds the device and
            // private key that do the actual signing.
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            JCESignature engine = new JCESignature(model, blobKey.getPrivateKey());
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509 = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certificate));
            boolean signing = false;

            // dataToSignStr must be Base64; a decode failure is reported as the general device
            // error.
            CMSProcessableByteArray content = new CMSProcessableByteArray(Base64.decode(dataToSignStr));
            if (content != null) {
                signing = true;
            }

            // Wrapping the single certificate in a Collection CertStore is how it gets added to
            // the signed data alongside the signer entry.
            List certList = new LinkedList();
            certList.add(x509);
            CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
            gen.addCertificatesAndCRLs(certStore);
            // The signer is registered with the digest constant DIGEST_GOST3411G and the same
            // certificate that was placed in the store.
            gen.addSigner(blobKey.getPrivateKey(), x509, CMSSignedDataGenerator.DIGEST_GOST3411G);

            // The encoded bytes are Base64-encoded for return; the same string is also printed to
            // standard output.
            byte[] result = gen.generate(content, signing, engine).getEncoded();
            System.out.println("PKCS7");
            System.out.println(new String(Base64.encode(result)));

            return new String(Base64.encode(result));

        } catch (Exception ex) {
            return "[ERROR: Ошибка при работе с ключевым носителем!";
        }
    }

    /**
     * Walks the key list unlocked by the password and returns the first pair whose private key
     * name equals keyName exactly, or null when none matches or the list is empty; each private
     * key is expected to have a non-null name.
     */
    private JCEKeyPair findKeyPair(CryptoObject model, String password, String keyName) {
        JCEKeyPair result = null;
        Enumeration tempEnumeration = model.getKeyList(password);
        while (tempEnumeration.hasMoreElements()) {
            JCEKeyPair blob = (JCEKeyPair) tempEnumeration.nextElement();
            if (blob.getPrivateKey().getName().equals(keyName)) {
                result = blob;
                break;
            }
        }
        return result;
    }

    /**
     * An empty certificate blob, as a new key has, counts as no certificate.
     */
    private boolean hasCertificate(JCEKeyPair key) {
        return key.getCertBlob() != null && key.getCertBlob().length > 0;
    }

    /**
     * Creates or reuses a key named keyName and builds a PKCS#10 request for the given DN; a key
     * that already has a certificate is refused, so a request is made only for a key still waiting
     * for one.
     */
    public String createPkcs10(String reader, String algorithm, String keyName, String dn, String password) {
        System.out.println("createPkcs10 = " + reader + ", " + algorithm + ", " + keyName + ", " + dn);
        try {
            Map mapParameters = new TreeMap();
            mapParameters.put("reader", reader);
            mapParameters.put("algorithm", algorithm);
            CryptoObject cryptoObject = CryptoObject.getInstance(mapParameters);
            try {
                cryptoObject.checkPassword(password);
            } catch (Exception ex) {
                return "[ERROR: Неверный пароль для ключевого носителя!";
            }

            String serialNumber = cryptoObject.getSerialNumber();
            System.out.println(serialNumber);

            JCEKeyPair blobKey = null;

            blobKey = findKeyPair(cryptoObject, password, keyName);

            // The certificate check comes first so a certified key is never reused; only a missing
            // key leads to createKey, which makes a new pair under keyName with the password.
            if (blobKey != null && hasCertificate(blobKey)) {
                return "[ERROR: Для выбранного ключа уже установлен сертификат!";
            }

            if (blobKey == null) {
                System.out.println("cretaing key with uid = " + keyName);
                blobKey = cryptoObject.createKey(1, keyName, password);

            }

            // The raw public key bytes pass through UtilCM.reverseParts before Base64 encoding;
            // getCertificates applies the same transform, so both methods return the public key in
            // one form.
            byte[] publicKey = blobKey.getPublicKey().getpKey();
            byte[] pubArr = UtilCM.reverseParts(publicKey, 0);
            String publicKeyBase64 = new String(Base64.encode(pubArr));

            // Signature and digest object identifiers handed to the request creator, together with
            // the attribute set MSTemplate builds from the fixed template DN.
            String oid = "1.2.398.3.10.1.1.1.1";
            String digestOid = "1.2.398.3.10.1.1.1.2";

            X509Name genericDN = new X509Name(dn);
            String defaultTemplate = "CN=GOST_RAUTIL_USER_1Y,O=Template,C=KZ";
            ASN1Set attributes = MSTemplate.getASN1Template(defaultTemplate);

            // The request is signed on the device through cryptoObject with the key pair's private
            // key.
            Pkcs10RequestCreator pkcs10Requester = new Pkcs10RequestCreator(genericDN, blobKey.getPrivateKey(), blobKey.getPublicKey(), attributes, cryptoObject, oid,
                    digestOid);
            byte[] bytCertReq = pkcs10Requester.createPkcs10();
            System.out.println("PKCS10");
            System.out.println(new String(Base64.encode(bytCertReq)));
            
            // Returns six '|'-joined fields: Base64 request, reader, dn, keyName, Base64 public
            // key and device serial number; nothing is escaped, so a '|' inside dn or keyName
            // shifts the later fields for anyone splitting the string.
            StringBuilder result = new StringBuilder();
            result.append(new String(Base64.encode(bytCertReq))).append('|');
            result.append(reader).append('|');
            result.append(dn).append('|');
            result.append(keyName).append('|');
            result.append(publicKeyBase64).append('|');
            result.append(serialNumber);

            return result.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "[ERROR: Ошибка при работе с ключевым носителем!";
        }
    }

    /**
     * Installs a Base64-encoded certificate on the named key, which must exist and must not
     * already have one; returns a success message or an "[ERROR:" string.
     */
    public String saveCertificate(String certificate, String reader, String algorithm, String keyName, String password) {
        System.out.println("saveCertificate = " + reader + ", " + algorithm + ", " + keyName + ", " + certificate);
        try {
            Map mapParameters = new TreeMap();
            mapParameters.put("reader", reader);
            mapParameters.put("algorithm", algorithm);
            CryptoObject cryptoObject = CryptoObject.getInstance(mapParameters);
            try {
                cryptoObject.checkPassword(password);
            } catch (Exception ex) {
                return "[ERROR: Неверный пароль для ключевого носителя!";
            }
            JCEKeyPair blobKey = null;
            // Same lookup as findKeyPair, done inline: the first key whose private key name equals
            // keyName.
            Enumeration tempEnumeration = cryptoObject.getKeyList(password);
            while (tempEnumeration.hasMoreElements()) {
                JCEKeyPair blob = (JCEKeyPair) tempEnumeration.nextElement();
                if (blob.getPrivateKey().getName().equals(keyName)) {
                    blobKey = blob;
                    break;
                }
            }

            if (blobKey == null) {
                return "[ERROR: Не обнаружен закрытый ключ на носителе!";
            }

            if (hasCertificate(blobKey)) {
                return "[ERROR: Для выбранного ключа уже установлен сертификат!";
            }

            // UtilCM.getCertificateBlob turns the decoded bytes into the certificate blob; parsing
            // that blob as X.509 before setCertificate makes a malformed certificate fail into the
            // general error before anything is written to the device.
            byte[] der = Base64.decode(certificate);
            byte[] cert = UtilCM.getCertificateBlob(der);

            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509 = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(cert));

            // The blob is stored against the found private key; the parsed certificate serves only
            // for the subject in the log line.
            cryptoObject.setCertificate(cert, blobKey.getPrivateKey());
            System.out.println("Сертификат " + x509.getSubjectDN() + " успешно установлен");

            return "Сертификат успешно установлен!";
        } catch (Exception ex) {
            return "[ERROR: Ошибка при работе с ключевым носителем!";
        }
    }

    /**
     * Reports whether the named key has a non-empty certificate blob as the strings "true" or
     * "false"; a missing key, wrong password or device failure gives an "[ERROR:" string instead,
     * so callers must check that prefix before comparing.
     */
    public String haveCertificate(String reader, String algorithm, String keyName, String password) {
        System.out.println("haveCertificate = " + reader + ", " + algorithm + ", " + keyName);
        try {
            Map mapParameters = new TreeMap();
            mapParameters.put("reader", reader);
            mapParameters.put("algorithm", algorithm);
            CryptoObject cryptoObject = CryptoObject.getInstance(mapParameters);
            try {
                cryptoObject.checkPassword(password);
            } catch (Exception ex) {
                return "[ERROR: Неверный пароль для ключевого носителя!";
            }
            JCEKeyPair blobKey = null;
            Enumeration tempEnumeration = cryptoObject.getKeyList(password);
            while (tempEnumeration.hasMoreElements()) {
                JCEKeyPair blob = (JCEKeyPair) tempEnumeration.nextElement();
                if (blob.getPrivateKey().getName().equals(keyName)) {
                    blobKey = blob;
                    break;
                }
            }

            if (blobKey == null) {
                return "[ERROR: Не обнаружен закрытый ключ на носителе!";
            }

            if (hasCertificate(blobKey)) {
                return "true";
            } else {
                return "false";
            }
        } catch (Exception ex) {
            return "[ERROR: Ошибка при работе с ключевым носителем!";
        }
    }

    /**
     * Lists certificates without filtering by passing null for both the IIN and BIN filters.
     */
    public String getCertificates(String reader, String algorithm, String password) {
        return getCertificates(reader, algorithm, password, null, null);
    }

    /**
     * Builds one row per key that has a certificate and passes the filters; a null filter accepts
     * every subject, otherwise the subject must contain "IIN" followed by iin, and "OU=BIN"
     * followed by bin.
     */
    public String getCertificates(String reader, String algorithm, String password, String iin, String bin) {
        System.out.println("getCertificates = " + reader + ", " + algorithm + ", " + iin + ", " + bin);
        StringBuilder sbResult = new StringBuilder();
        try {
            Map mapParameters = new TreeMap();
            mapParameters.put("reader", reader);
            mapParameters.put("algorithm", algorithm);
            CryptoObject cryptoObject = CryptoObject.getInstance(mapParameters);
            try {
                cryptoObject.checkPassword(password);
            } catch (Exception ex) {
                return "[ERROR: Неверный пароль для ключевого носителя!";
            }
            JCEKeyPair blobKey = null;
            Enumeration tempEnumeration = cryptoObject.getKeyList(password);
            while (tempEnumeration.hasMoreElements()) {
                // Keys with no certificate blob are skipped before any parsing.
                blobKey = (JCEKeyPair) tempEnumeration.nextElement();
                if (!hasCertificate(blobKey)) {
                    continue;
                }
                byte[] certificate = blobKey.getCertBlob();
                // Only a null result is used here, as the sign that the stored bytes are
                // compressed; when it is not null, the stored bytes themselves, not certBlob, are
                // encoded and parsed below.
                byte[] certBlob = UtilCM.getCertificateBlob(certificate);
                if (certBlob == null) {
                    // stored certificate is gzip-compressed
                    GzipArchiver archiver = new GzipArchiver();
                    certificate = archiver.ungzip(certificate);
                }

                String strCert = new String(Base64.encode(certificate));

                // The subject is rendered in reverse order with DefaultSymbols; this string is
                // what the filters test, what the row carries and what deleteCertificate compares
                // a DN against.
                ASN1InputStream ais = new ASN1InputStream(certificate);
                X509CertificateStructure xcert = X509CertificateStructure.getInstance(ais.readObject());
                X509Name x509 = xcert.getSubject();

                String subject = x509.toString(true, X509Name.DefaultSymbols);
                ais.close();

                if (iin == null || subject.contains("IIN" + iin)) {
                    if (bin == null || subject.contains("OU=BIN" + bin)) {
                        // Columns per row, in order: key name, algorithm id, algorithm, Base64
                        // certificate, Base64 public key, subject, display label, expiry date,
                        // then an empty trailing column before the row separator.
                        sbResult.append(blobKey.getPrivateKey().getName()).append(CryptoApplet.COLUMN_SEPARATOR);
                        sbResult.append(blobKey.getPrivateKey().getAlgId()).append(CryptoApplet.COLUMN_SEPARATOR);
                        sbResult.append(blobKey.getPrivateKey().getAlgorithm()).append(CryptoApplet.COLUMN_SEPARATOR);
                        sbResult.append(strCert).append(CryptoApplet.COLUMN_SEPARATOR);
                        byte[] publicKey = blobKey.getPublicKey().getpKey();
                        byte[] pubArr = UtilCM.reverseParts(publicKey, 0);
                        String publicKeyBase64 = new String(Base64.encode(pubArr));
                        sbResult.append(publicKeyBase64).append(CryptoApplet.COLUMN_SEPARATOR);
                        sbResult.append(subject).append(CryptoApplet.COLUMN_SEPARATOR);

                        Date endDate = xcert.getEndDate().getDate();
                        // The label comes from the upper-cased subject split on commas: elements
                        // SERIALNUMBER=X1, CN=TEST and GIVENNAME=ONE give "X1, TEST ONE
                        // (dd.MM.yyyy)"; a missing element leaves its part empty, and a value
                        // holding a comma is cut there.
                        String[] sliceSubjectDN = subject.toUpperCase().split(",");
                        String commonName = "";
                        String givenName = "";
                        String serialNumber = "";
                        for (String sliceElement : sliceSubjectDN) {
                            if (sliceElement.startsWith("CN=")) {
                                commonName = sliceElement.substring(3);
                            } else if (sliceElement.startsWith("GIVENNAME=")) {
                                givenName = sliceElement.substring(10);
                            } else if (sliceElement.startsWith("SERIALNUMBER=")) {
                                serialNumber = sliceElement.substring(13);
                            }
                        }

                        // The given name and its leading space are added only when a GIVENNAME
                        // element was found.
                        sbResult.append(serialNumber).append(", ").append(commonName);
                        if (givenName.length() > 0) {
                            sbResult.append(" ").append(givenName);
                        }
                        // Expiry date in day.month.year form, used both inside the label and as
                        // its own column.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                        String format = sdf.format(endDate);
                        sbResult.append(" (").append(format).append(")").append(CryptoApplet.COLUMN_SEPARATOR);

                        sbResult.append(format).append(CryptoApplet.COLUMN_SEPARATOR);

                        sbResult.append(CryptoApplet.ROW_SEPARATOR);
                    }
                }

                // Prints the whole result built so far on each pass, not just the new row.
                System.out.println(sbResult.toString());
            }
            // Trims the last row separator; when no key matched, the error names both filters,
            // showing null for any filter not given.
            if (sbResult.length() > 0) {
                sbResult.delete(sbResult.length() - CryptoApplet.ROW_SEPARATOR.length(), sbResult.length());
            } else {
                return "[ERROR: Сертификаты для ИИН: " + iin + ", BIN: " + bin + " на носителе не обнаружены!";
            }

            return sbResult.toString();
        } catch (Exception ex) {
            return "[ERROR: Ошибка при работе с ключевым носителем!";
        }
    }

    /**
     * Deletes a key chosen either by exact private key name or, when the argument contains "CN=",
     * by certificate subject; returns an empty string on success and an "[ERROR:" string
     * otherwise.
     */
    public String deleteCertificate(String reader, String algorithm, String password, String nameOrDnKey) {
        System.out.println("deleteCertificate = " + reader + ", " + algorithm + ", " + nameOrDnKey);
        try {
            Map mapParameters = new TreeMap();
            mapParameters.put("reader", reader);
            mapParameters.put("algorithm", algorithm);
            CryptoObject cryptoObject = CryptoObject.getInstance(mapParameters);
            try {
                cryptoObject.checkPassword(password);
            } catch (Exception ex) {
                return "[ERROR: Неверный пароль для ключевого носителя!";
            }

            JCEKeyPair blobKey = null;
            Enumeration tempEnumeration = cryptoObject.getKeyList(password);
            while (tempEnumeration.hasMoreElements()) {
                blobKey = (JCEKeyPair) tempEnumeration.nextElement();
                String name = blobKey.getPrivateKey().getName();
                System.out.println("found name: " + name);
                // The name test runs on each key before the DN test, so an argument equal to some
                // key's name deletes that key even if it also looks like a DN; only the first
                // match is deleted, since the method returns at once.
                if (name.equals(nameOrDnKey)) {
                    cryptoObject.deleteKey(nameOrDnKey, password);
                    return "";
                } else if (nameOrDnKey.contains("CN=")) {
                    // Keys without a certificate cannot match a DN and are skipped; the gzip
                    // handling follows getCertificates.
                    if (!hasCertificate(blobKey)) {
                        continue;
                    }
                    byte[] certificate = blobKey.getCertBlob();
                    byte[] certBlob = UtilCM.getCertificateBlob(certificate);
                    if (certBlob == null) {
                        GzipArchiver archiver = new GzipArchiver();
                        certificate = archiver.ungzip(certificate);
                    }

                    ASN1InputStream ais = new ASN1InputStream(certificate);
                    X509CertificateStructure xcert = X509CertificateStructure.getInstance(ais.readObject());
                    X509Name x509 = xcert.getSubject();

                    String subject = x509.toString(true, X509Name.DefaultSymbols);
                    ais.close();

                    // The DN must equal the subject rendered in reverse order with DefaultSymbols
                    // exactly; the matched key is then deleted by its own name.
                    if (subject.equals(nameOrDnKey)) {
                        cryptoObject.deleteKey(name, password);
                        return "";
                    }
                }
            }
            return "[ERROR: Ключ для удаления (" + nameOrDnKey + ") на носителе не обнаружен!";
        } catch (Exception ex) {
            return "[ERROR: Ошибка при работе с ключевым носителем!";
        }
    }
    
    
    /*
     * Plain signer
     */
    public String getSignAndCert(String data, int storeType, String storeName, String storePassword,
            boolean cms, String providerName) {    
        // Signs data through the store-based CryptoUtil in kz.selvarel, named in full because it
        // shares this class's simple name, and returns "sign=<signature>&cert=<Base64
        // certificate>"; any exception, including a malformed path or wrong password, gives the
        // authentication error string.
        System.out.println("in sign String");
        kz.selvarel.CryptoUtil cryptoUtil = kz.selvarel.CryptoUtil.getInstance();
        try {
            Storage storage = Storage.get(storeType);
            String slotList;
            String uid;
            // A token store gets its slot list from TokenUtil and uses storeName as the key id; a
            // file store splits storeName into directory and file name without extension, so with
            // separator "/" the path /keys/a.p12 gives slot list /keys and key id a.
            if (storage.isToken()) {
                slotList = TokenUtil.loadSlotList(storage.getName());
                uid = storeName;
            } else {
                // A path with no separator, or with no dot after the last separator, makes
                // substring throw, which ends in the authentication error.
                int lastSlash = storeName.lastIndexOf(File.separator);
                slotList = storeName.substring(0, lastSlash);
                uid = storeName.substring(lastSlash + 1, storeName.lastIndexOf("."));
            }
            System.out.println("storeType: " + storeType);
            System.out.println("storePath: " + slotList);
            System.out.println("keyId: " + uid);
            String signedData = cryptoUtil.signPlainData(providerName, data, storeType, slotList, uid, storePassword, cms);

            // The certificate is fetched with the same provider, store, slot list, key id and
            // password as the signature, so both parts of the result come from one key.
            X509Certificate certificate = (X509Certificate) cryptoUtil.getCertificate(providerName, storeType, slotList, uid, storePassword, cms);
            return "sign=" + signedData + "&cert=" + new String(Base64.encode(certificate.getEncoded()));
        } catch (Exception ex) {
            ex.printStackTrace();
            return "[ERROR: " + LanguageUtil.getString("error.authentication") + " " + LanguageUtil.getString("error.check.password") + "]";
        }
    }
    
    
    /**
     * Demo entry point: lists the entries of an eToken store, then signs a short string with a
     * PKCS12 file through the "GAMMA" provider and prints the result.
     */
    public static void main(String[] args) {
        CryptoUtil instance = CryptoUtil.getInstance();

        instance.getStoreEntries(KalkanStoreConstants.ST_ETOKEN, "<token-password>");

        String sign = instance.getSignAndCert("sssss", KalkanStoreConstants.ST_PKCS12, "F:\\keys\\sample\\sample_sign_2016.p12",
                "<keystore-password>", false, "GAMMA");
        System.out.println(sign);
    }

    /**
     * Opens the chooser with no preselected file.
     */
    public String selectFile(String extensions, String description) {
        return selectFile(extensions, description, null);
    }

    /**
     * Shows a modal file dialog limited to the comma-separated extensions and returns the
     * canonical path of the chosen file or an "[ERROR:" string.
     */
    public String selectFile(String extensions, String description, String currentFile) {

        // UIManager.put changes look-and-feel defaults for the whole JVM, so these localized
        // labels also apply to every file chooser created afterwards.
        UIManager.put("FileChooser.openButtonText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.openButtonText"));
        UIManager.put("FileChooser.saveButtonText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.saveButtonText"));
        UIManager.put("FileChooser.cancelButtonText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.cancelButtonText"));
        UIManager.put("FileChooser.openButtonToolTipText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.openButtonToolTipText"));
        UIManager.put("FileChooser.saveButtonToolTipText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.saveButtonToolTipText"));
        UIManager.put("FileChooser.cancelButtonToolTipText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.cancelButtonToolTipText"));
        UIManager.put("FileChooser.lookInLabelText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.lookInLabelText"));
        UIManager.put("FileChooser.saveInLabelText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.saveInLabelText"));
        UIManager.put("FileChooser.fileNameLabelText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.fileNameLabelText"));
        UIManager.put("FileChooser.filesOfTypeLabelText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.filesOfTypeLabelText"));
        UIManager.put("FileChooser.upFolderToolTipText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.upFolderToolTipText"));
        UIManager.put("FileChooser.homeFolderToolTipText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.homeFolderToolTipText"));
        UIManager.put("FileChooser.newFolderToolTipText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.newFolderToolTipText"));
        UIManager.put("FileChooser.listViewButtonToolTipText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.listViewButtonToolTipText"));
        UIManager.put("FileChooser.detailsViewButtonToolTipText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.detailsViewButtonToolTipText"));
        UIManager.put("FileChooser.directoryOpenButtonText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.directoryOpenButtonText"));
        UIManager.put("FileChooser.directoryOpenButtonToolTipText", kz.selvarel.i18n.LanguageUtil.getString("fileChooser.directoryOpenButtonToolTipText"));
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle(kz.selvarel.i18n.LanguageUtil.getString("title.choose.keyfile"));
        // A preselected file is used only when the path contains a separator and the file exists.
        if (currentFile != null && currentFile.indexOf(File.separator) >= 0) {
            File current = new File(currentFile);
            if (current.exists()) {
                fileChooser.setSelectedFile(current);
            }
        }
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // The extensions are split on commas without trimming, so "p12, pfx" passes " pfx" with a
        // leading space to KeyFileFilter.
        String[] extensionList = extensions.split(",");
        KeyFileFilter fileFilter = new KeyFileFilter(extensionList, description);
        fileFilter.setExtensionListInDescription(false);
        // Turning off the accept-all filter leaves the key filter as the only choice.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(fileFilter);
        // A new Frame serves as the dialog owner and is disposed after the dialog closes, whatever
        // the outcome.
        Frame frame = new Frame();
        String res = "";
        if (fileChooser.showDialog(frame, kz.selvarel.i18n.LanguageUtil.getString("title.choosing")) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // After approval, a selection that is not a regular file, such as a directory, is
            // reported as an error instead of a path.
            if (file.isFile()) {
                try {
                    res = file.getCanonicalPath();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    res = "[ERROR: " + ex.getLocalizedMessage() + "]";
                }
            } else {
                res = "[ERROR: " + kz.selvarel.i18n.LanguageUtil.getString("error.directory.selected") + "]";
            }
        } else {
            // Cancelling or closing the dialog returns the no-file error.
            res = "[ERROR: " + kz.selvarel.i18n.LanguageUtil.getString("error.no.file.selected") + "]";
        }
        frame.dispose();
        return res;
    }

    /**
     * Returns the slot list TokenUtil loads for the storage type's name, the same string
     * getSignAndCert uses for token stores.
     */
    public String loadToken(int storeType) {
        System.out.println("in loadToken");
        return TokenUtil.loadSlotList(Storage.get(storeType).getName());
    }

    /**
     * Lists each alias of the store that has a certificate as alias, subject and label rows; a
     * failure opening the store or reading aliases is reported as an authentication error, and
     * later failures as the general device error.
     */
    public String getStoreEntries(int storeType, String password) {
        KeyStore storeToSign = null;
        String aliases;
        try {
            // The store is opened with an empty slot list; getKeyStore logs its own failures and
            // returns null rather than throwing.
            storeToSign = getKeyStore(storeType, "", password);
            aliases = getKeyNames(storeToSign);
            System.out.println("keyNames = " + aliases);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "[ERROR: " + LanguageUtil.getString("error.authentication") + " " + LanguageUtil.getString("error.check.password") + "]";
        }

        try {
            StringBuilder sbResult = new StringBuilder();
            // getKeyNames returns the aliases joined with '|', split back here; aliases with no
            // certificate are skipped.
            for (String alias : aliases.split("\\|")) {

                System.out.println("key = " + alias);
                X509Certificate certificate = (X509Certificate) storeToSign.getCertificate(alias);
                if (certificate == null) {
                    continue;
                }

                System.out.println("DN = " + certificate.getSubjectDN().getName());
                System.out.println("alg = " + certificate.getSigAlgName());
                System.out.println("oid = " + certificate.getSigAlgOID());

                sbResult.append(alias).append(CryptoApplet.COLUMN_SEPARATOR);
                // The subject comes from the JDK certificate's getSubjectDN rather than X509Name
                // and is turned into a label the same way as in getCertificates; each row has only
                // alias, subject and label columns.
                String subject = certificate.getSubjectDN().toString();
                sbResult.append(subject).append(CryptoApplet.COLUMN_SEPARATOR);

                Date endDate = certificate.getNotAfter();
                String[] sliceSubjectDN = subject.toUpperCase().split(",");
                String commonName = "";
                String givenName = "";
                String serialNumber = "";
                for (String sliceElement : sliceSubjectDN) {
                    if (sliceElement.startsWith("CN=")) {
                        commonName = sliceElement.substring(3);
                    } else if (sliceElement.startsWith("GIVENNAME=")) {
                        givenName = sliceElement.substring(10);
                    } else if (sliceElement.startsWith("SERIALNUMBER=")) {
                        serialNumber = sliceElement.substring(13);
                    }
                }
                sbResult.append(serialNumber).append(", ").append(commonName);
                if (givenName.length() > 0) {
                    sbResult.append(" ").append(givenName);
                }
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                String format = sdf.format(endDate);
                sbResult.append(" (").append(format).append(")").append(CryptoApplet.COLUMN_SEPARATOR);
                sbResult.append(CryptoApplet.ROW_SEPARATOR);
            }
            // Trims the trailing row separator; a store with no certificate at all gives an error
            // string.
            if (sbResult.length() > 0) {
                sbResult.delete(sbResult.length() - CryptoApplet.ROW_SEPARATOR.length(), sbResult.length());
            } else {
                return "[ERROR: Сертификаты на носителе не обнаружены!";
            }

            return sbResult.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "[ERROR: Ошибка при работе с ключевым носителем!";
        }
    }

    /**
     * Delegates to KeyStoreRoutine, whose alias string getStoreEntries splits on '|'.
     */
    public String getKeyNames(KeyStore store) throws PrivilegedActionException, Exception {
        return KeyStoreRoutine.getInstance().getAliases(store);
    }

    /**
     * Opens a store through KeyStoreRoutine; each listed exception is logged as SEVERE under
     * CryptoApplet's logger name and the method then returns null, so callers get null rather than
     * an exception for these failures.
     */
    private KeyStore getKeyStore(int storeType, String slotList, String password) {
        KeyStore store = null;
        try {
            store = KeyStoreRoutine.getInstance().getStore(storeType, slotList, password);
        } catch (KeyStoreException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (PrivilegedActionException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return store;
    }
    
}
