/*
 * Signs and verifies plain data, files and XML documents through a JCA provider named KALKAN, and
 * checks certificates. Keys come from PKCS#12 files, token stores addressed by a slot string, or a
 * bare certificate file. Most public methods take a provider name, an integer store type, a
 * directory or slot string, an alias and a password. getStore and getCertificate turn these into a
 * KeyStore or Certificate, getPrivateKeyAlias picks the entry whose usage fits signing or
 * authentication, and the work ends in signData, verifySignature, signXml or verifyXml. Obtain the
 * object through getInstance first, because the constructor registers the provider that every
 * provider-name lookup here needs.
 */
package kz.selvarel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import kz.selvarel.gamma.GammaCheckUtils;
import kz.selvarel.kalkan.SignUtil;
import kz.selvarel.kalkan.Storage;
import kz.selvarel.kalkan.TokenUtil;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.kalkan.xmldsig.KncaXS;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CryptoUtil {

	/**
	 * Lazily created single instance; the only state the class keeps between calls.
	 */
	private static CryptoUtil instance;

	/**
	 * Store-type code for a bare DER certificate file named <alias>.cer; getCertificate reads it
	 * without a KeyStore or password.
	 */
	public static int CER = 21;
	/**
	 * Store-type codes, each paired with the KeyStore type name used for it; getStore itself asks
	 * Storage for the name rather than reading these strings.
	 */
	public static final int ST_JACARTA = 3;
	public static final String STR_JACARTA = "AKJaCartaStore";
	public static final int PKCS12 = 17;
	public static final String STR_PKCS12 = "PKCS12";
	public static final int ST_ETOKEN = 4;
	public static final String STR_ETOKEN = "AKEToken72KStore";
	public static final int ST_KAZTOKEN = 15;
	public static final String STR_KAZTOKEN = "AKKaztokenStore";
	public static final int ST_IDCARD = 1;
	public static final String STR_IDCARD = "AKKZIDCardStore";

	/**
	 * GKS and PKCS12_BODY share the value 12, so getStore's GKS branch (Cp1251-encoded path bytes)
	 * applies to either code.
	 */
	public static final int BIN_BODY = 10;
	public static final int BIN_PATH = 11;
	public static final int GKS = 12;
	public static final int PKCS12_BODY = 12;
	public static final int PKCS12_GAMMA = 14;

	/**
	 * Extended key usage OIDs that the alias and certificate checks look for: PURPOSE_AUTH when
	 * auth is requested, PURPOSE_SIGN otherwise.
	 */
	private static final String PURPOSE_AUTH = "1.3.6.1.5.5.7.3.2";
	private static final String PURPOSE_SIGN = "1.3.6.1.5.5.7.3.4";
	private static final String OWNER_FL = "1.2.398.3.3.4.1.1";
	private static final String OWNER_UL = "1.2.398.3.3.4.1.2";
	@SuppressWarnings("unused")
	private static final String OWNER_UL_HEAD = "1.2.398.3.3.4.1.2.1";
	@SuppressWarnings("unused")
	private static final String OWNER_UL_DEPUTY = "1.2.398.3.3.4.1.2.2";
	@SuppressWarnings("unused")
	private static final String OWNER_UL_FINANCE = "1.2.398.3.3.4.1.2.3";
	@SuppressWarnings("unused")
	private static final String OWNER_UL_HR = "1.2.398.3.3.4.1.2.4";
	@SuppressWarnings("unused")
	private static final String OWNER_UL_EMPLOYEE = "1.2.398.3.3.4.1.2.5";

	/**
	 * Registers the provider only if none named KALKAN is present, so repeated construction adds
	 * no duplicates. XML security is loaded only in the branch that adds the provider.
	 */
	private CryptoUtil() {

		boolean providerAdded = false;
		Provider[] providers = Security.getProviders();
		for (Provider provider : providers) {
			if (provider.getName().equals("KALKAN")) {
				providerAdded = true;
				break;
			}
		}

		if (!providerAdded) {
			Security.addProvider(new KalkanProvider());
			KncaXS.loadXMLSecurity();
		}
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards; the check
	 * and assignment are not synchronized.
	 */
	public static CryptoUtil getInstance() {

		if (instance == null) {
			instance = new CryptoUtil();
		}

		return instance;
	}

	/**
	 * Signs as a signing (not authentication) key; same as calling the next overload with auth
	 * false.
	 */
	public String signPlainData(String provider, String plainData,
			int storeType, String storePath, String alias, String password)
			throws KeyStoreException, FileNotFoundException,
			NoSuchAlgorithmException, NoSuchProviderException,
			UnrecoverableKeyException, InvalidKeyException,
			CertificateException, IOException, SignatureException {

		return signPlainData(provider, plainData, storeType, storePath,
				alias, password, false);
	}

	/**
	 * Returns the Base64 signature of the UTF-8 bytes of plainData. For PKCS12 stores the given
	 * alias is replaced by the first entry whose certificate fits auth; other store types use
	 * alias as given.
	 */
	public String signPlainData(String provider, String plainData,
			int storeType, String storePath, String alias, String password,
			boolean auth) throws KeyStoreException, FileNotFoundException,
			NoSuchAlgorithmException, NoSuchProviderException,
			UnrecoverableKeyException, InvalidKeyException,
			CertificateException, IOException, SignatureException {

		KeyStore keyStore = getStore(provider, storeType, storePath, alias, password);

		String keyAlias = alias;
		if (storeType == PKCS12) {
			keyAlias = getPrivateKeyAlias(keyStore, auth);
		}

		// The store password also unlocks the key entry.
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, password.toCharArray());
		Certificate cert = keyStore.getCertificate(keyAlias);
		// The certificate's public-key algorithm is only a hint: signData replaces it with the
		// private key's algorithm whenever the provider is KALKAN or this stays null.
		String algorithm = null;
		if (cert != null) {
			algorithm = cert.getPublicKey().getAlgorithm();
		}

		return signPlainData(provider, plainData, privateKey, algorithm);
	}

	/**
	 * The key entry is the last string alias of the store (getPrivateKeyAlias with no usage
	 * filter), not the alias argument and not a usage match. The alias still builds the .p12 file
	 * name inside getStore.
	 */
	public boolean signXmlFile(String provider, String xmlFilePath, String outpath, int storeType, String storePath, String alias, String password)
            throws ParserConfigurationException, SAXException, IOException, XMLSecurityException, TransformerConfigurationException, TransformerException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {

		KeyStore keyStore = getStore(provider, storeType, storePath, alias, password);

		String privateKeyAlias = getPrivateKeyAlias(keyStore);
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(privateKeyAlias, password.toCharArray());
		Certificate certificate = keyStore.getCertificate(privateKeyAlias);

		return signXmlFile(xmlFilePath, outpath, privateKey, certificate);
	}

	/**
	 * Loads the certificate as a signing certificate and checks the Base64 signature over the
	 * UTF-8 bytes of plainData. A null from getCertificate (no matching key usage) ends in a
	 * NullPointerException at the cast's first use.
	 */
	public boolean verifyPlainData(String provider, String plainData,
			String base64Signature, int storeType, String storePath,
			String alias, String password) throws KeyStoreException,
					NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {

		Certificate certificate = getCertificate(provider, storeType,
				storePath, alias, password, false);

		X509Certificate cert = (X509Certificate) certificate;
		
		// The DER copy goes to a temporary file removed when the JVM exits; nothing later in this
		// method reads it.
		File certFile = File.createTempFile("cert", ".cer");
		certFile.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(certFile);
		fos.write(cert.getEncoded());
		fos.close();
		
		String subjectDn = cert.getSubjectDN().getName();
		// Takes the text after "IIN" up to the next comma or the end of the DN. For
		// "SERIALNUMBER=IIN123456789012, CN=X" this yields "123456789012". If "IIN" is absent,
		// indexOf gives -1, so the substring starts at index 2.
		int index = subjectDn.indexOf("IIN") + 3;

		int index2 = subjectDn.indexOf(",", index);
		if (index2 == -1) {
			index2 = subjectDn.length();
		}

		String iin = subjectDn.substring(index, index2);
		System.out.println(iin);
		return verifySignature(provider, plainData.getBytes("UTF-8"),
				Base64.decode(base64Signature), certificate.getPublicKey());
	}

	/**
	 * Same check as above with a certificate supplied directly, so no store, temp file or DN
	 * parsing is involved.
	 */
	public boolean verifyPlainData(String provider, String plainData,
			String base64Signature, Certificate certificate)
					throws KeyStoreException, NoSuchProviderException,
					FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {

		return verifySignature(provider, plainData.getBytes("UTF-8"),
				Base64.decode(base64Signature), certificate.getPublicKey());
	}

	/**
	 * Checks the certificate as a signing certificate; delegates with checkAuth false.
	 */
	public int verifyCertificate(String provider, int storeType,
			String storePath, String alias, String password, String crlPath,
			String ocspUrl, String crl, String deltaCrl)
					throws KeyStoreException, NoSuchProviderException,
					FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {

		return verifyCertificate(provider, storeType, storePath, false,
				alias, password, crlPath, ocspUrl, crl, deltaCrl);
	}

	/**
	 * Returns 1 if expired, 2 if not yet valid, 6 if the usage does not fit checkAuth, else the
	 * revocation result from checkNotRevoked. Validity is checked against the current time.
	 */
	public int verifyCertificate(String provider, int storeType,
			String storePath, boolean checkAuth, String alias, String password,
			String crlPath, String ocspUrl, String crl, String deltaCrl)
					throws KeyStoreException, NoSuchProviderException,
					FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {

		X509Certificate cert = (X509Certificate) getCertificate(provider, storeType, storePath, alias, password, checkAuth);

		try {
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			return 1;
		} catch (CertificateNotYetValidException e) {
			return 2;
		}

		// When an extended key usage list exists, only it decides and key usage bits are ignored.
		// Without it, bit 1 (nonRepudiation) must be set for auth and bit 0 (digitalSignature) for
		// signing. A missing key usage also gives 6.
		List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
		if (extendedKeyUsage == null) {
			boolean[] keyUsage = cert.getKeyUsage();
			if (checkAuth && (keyUsage == null || keyUsage[1] == false)) {
				return 6;
			} else if (!checkAuth && (keyUsage == null || keyUsage[0] == false)) {
				return 6;
			}
		} else {
			if (checkAuth && !extendedKeyUsage.contains(PURPOSE_AUTH)) {
				return 6;
			} else if (!checkAuth && !extendedKeyUsage.contains(PURPOSE_SIGN)) {
				return 6;
			}
		}

		// Empty CRL strings become null before the revocation check, so callers may pass "" to
		// mean no CRL.
		if ("".equals(crl)) {
			crl = null;
		}

		if ("".equals(deltaCrl)) {
			deltaCrl = null;
		}

		return checkNotRevoked(provider, cert, crlPath, ocspUrl, crl, deltaCrl);
	}

	/**
	 * Certificate-object variant for signing usage; delegates with checkAuth false.
	 */
	public int verifyCertificate(String provider, X509Certificate cert,
			String crlPath, String ocspUrl, String crl, String deltaCrl)
					throws KeyStoreException, NoSuchProviderException,
					FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {
		return verifyCertificate(provider, cert, false, crlPath, ocspUrl, crl, deltaCrl);
	}

	/**
	 * Same steps and return codes as the store-based overload, applied to a certificate the caller
	 * already holds.
	 */
	public int verifyCertificate(String provider, X509Certificate cert,
			boolean checkAuth, String crlPath, String ocspUrl, String crl,
			String deltaCrl) throws KeyStoreException, NoSuchProviderException,
			FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {

		try {
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			return 1;
		} catch (CertificateNotYetValidException e) {
			return 2;
		}

		List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
		if (extendedKeyUsage == null) {
			boolean[] keyUsage = cert.getKeyUsage();
			if (checkAuth && (keyUsage == null || keyUsage[1] == false)) {
				return 6;
			} else if (!checkAuth && (keyUsage == null || keyUsage[0] == false)) {
				return 6;
			}
		} else {
			if (checkAuth && !extendedKeyUsage.contains(PURPOSE_AUTH)) {
				return 6;
			} else if (!checkAuth && !extendedKeyUsage.contains(PURPOSE_SIGN)) {
				return 6;
			}
		}

		if ("".equals(crl)) {
			crl = null;
		}

		if ("".equals(deltaCrl)) {
			deltaCrl = null;
		}

		return checkNotRevoked(provider, cert, crlPath, ocspUrl, crl, deltaCrl);
	}

	/**
	 * Writes the DER certificate to <storePath>/<alias>.cer, the same name the CER branch of
	 * getCertificate reads. An existing file is overwritten.
	 */
	public void exportCertificate(String provider, int storeType, String storePath,
			String alias, String password) throws KeyStoreException,
					NoSuchProviderException, FileNotFoundException, IOException,
					NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {

		X509Certificate cert = (X509Certificate) getCertificate(provider, storeType, storePath, alias, password, false);

		String certFilePath;

		// Adds a separator only when storePath lacks a trailing one, so "/keys" and "/keys/" both
		// give "/keys/alias.cer".
		if (!storePath.endsWith(File.separator)) {
            certFilePath = new StringBuilder(storePath).append(File.separator).append(alias).append(".cer").toString();
        } else {
            certFilePath = new StringBuilder(storePath).append(alias).append(".cer").toString();
        }

		FileOutputStream fos = new FileOutputStream(certFilePath);
		fos.write(cert.getEncoded());
		fos.close();
	}

	/**
	 * Returns true as soon as cert verifies against the public key of any certificate file in the
	 * kkpcPath directory. It returns false if the directory is missing, empty, or no key verifies.
	 */
	public boolean checkCertificateSign(X509Certificate cert, String provider,
			String kkpcPath) throws KeyStoreException, NoSuchProviderException,
			FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {

		File dir = new File(kkpcPath);

		File[] trustedCerts = null;
		if (dir != null && dir.exists()) {
			trustedCerts = dir.listFiles();
		} else {
			return false;
		}

		CertificateFactory cf = CertificateFactory.getInstance("X.509",
				provider);

		for (File trustedCert : trustedCerts) {

			// Each file must parse as an X.509 certificate; a parse failure here is outside the
			// try and aborts the whole method with an exception.
			FileInputStream fis = new FileInputStream(trustedCert);
			X509Certificate trustedX509Cert = (X509Certificate) cf
					.generateCertificate(fis);
			fis.close();

			try {
				cert.verify(trustedX509Cert.getPublicKey(), provider);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Revocation check with no CRL data; delegates with crl and deltaCrl null.
	 */
	public int checkNotRevoked(String provider, X509Certificate cert,
			String crlPath, String ocspUrl) {
		return checkNotRevoked(provider, cert, crlPath, ocspUrl, null, null);
	}

	public int checkNotRevoked(String provider, X509Certificate cert,
			String crlPath, String ocspUrl, String crl, String deltaCrl) {
		// A fresh GammaCheckUtils per call. Its int result is returned unchanged and becomes the
		// final code of verifyCertificate.
		GammaCheckUtils checkUtils = new GammaCheckUtils();
		return checkUtils.checkCert(provider, cert, crlPath, ocspUrl, crl, deltaCrl);
	}

	/**
	 * Returns the certificate only if its usage fits auth, otherwise null. For CER stores the file
	 * is returned without any usage check.
	 */
	public Certificate getCertificate(String provider, int storeType,
			String storePath, String alias, String password, boolean auth)
					throws KeyStoreException, NoSuchProviderException,
					FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {

		Certificate certificate = null;
		X509Certificate x509Cert = null;

		if (storeType == CER) {
			// Same <storePath>/<alias>.cer naming as exportCertificate.
			String certFilePath = "";
			if (!storePath.endsWith(File.separator)) {
                certFilePath = new StringBuilder(storePath).append(File.separator).append(alias).append(".cer").toString();
            } else {
                certFilePath = new StringBuilder(storePath).append(alias).append(".cer").toString();
            }
			File certFile = new File(certFilePath);
			FileInputStream fis = new FileInputStream(certFile);

			CertificateFactory cf = CertificateFactory.getInstance("X.509",
					provider);

			certificate = cf.generateCertificate(fis);
			fis.close();
			return certificate;
		}

		KeyStore keyStore = getStore(provider, storeType, storePath, alias, password);

		String certAlias = alias;

		// Only PKCS12 stores pick the entry by usage; token stores use the alias argument, which
		// may be null.
		if (storeType == PKCS12) {
			certAlias = getPrivateKeyAlias(keyStore, auth);
		}

		x509Cert = (X509Certificate) keyStore.getCertificate(certAlias);

		List<String> extendedKeyUsage = x509Cert.getExtendedKeyUsage();

		// An extended key usage list that holds the wanted OID accepts the certificate. Otherwise,
		// even when that list exists without the OID, the key usage bits decide, which is looser
		// than verifyCertificate.
		if ((auth && (extendedKeyUsage != null && extendedKeyUsage
				.contains(PURPOSE_AUTH)))
				|| (!auth && (extendedKeyUsage != null && extendedKeyUsage
						.contains(PURPOSE_SIGN)))) {
			certificate = x509Cert;

		} else {
			boolean[] keyUsage = x509Cert.getKeyUsage();
			if (keyUsage != null && ((auth && keyUsage[1]) || (!auth && keyUsage[0])))
				certificate = x509Cert;
		}

		return certificate;
	}

	/**
	 * Signs raw bytes and returns the raw signature. The JCA algorithm name comes from algorithm,
	 * or from the private key as described below.
	 */
	public byte[] signData(String provider, byte[] dataToSign,
			PrivateKey privateKey, String algorithm)
					throws NoSuchAlgorithmException, NoSuchProviderException,
					InvalidKeyException, SignatureException {

		System.out.println("current cert algorithm: " + algorithm);
		System.out.println("current algorithm: " + privateKey.getAlgorithm());
		
		// With provider KALKAN the next check always wins, so the caller's algorithm matters only
		// for other providers.
		if (algorithm == null) {
			algorithm = privateKey.getAlgorithm();
		}
		if ("KALKAN".equals(provider)) {
			algorithm = privateKey.getAlgorithm(); 
		}
		// Key algorithm names are mapped to signature algorithm names. For example, a key
		// reporting "ECGAMMAKEY" signs with "ECGOST34310". Any unmapped name is passed to
		// Signature.getInstance as is.
		if ("ECGAMMAKEY".equals(algorithm)) {
			algorithm = "ECGOST34310";
		} else if ("1.3.6.1.4.1.6801.1.5.8".equals(algorithm)) {
			algorithm = "ECGOST34310";
		} else if ("1.2.840.113549.1.1.1".equals(algorithm)) { // RSA
			algorithm = "SHA1WITHRSA";
		}

		Signature signer = Signature.getInstance(algorithm, provider);
		signer.initSign(privateKey);

		signer.update(dataToSign);
		return signer.sign();
	}

	/**
	 * Signs the bytes of the file at dataPath and returns the signature as Base64 text.
	 */
	public String signData(String provider, String dataPath,
			PrivateKey privateKey, String algorithm)
					throws NoSuchAlgorithmException, NoSuchProviderException,
					InvalidKeyException, SignatureException, FileNotFoundException, IOException {

		byte[] dataToSign = readBytesFromFile(dataPath);

		byte[] signBuf = signData(provider, dataToSign, privateKey, algorithm);
		return new String(Base64.encode(signBuf));
	}

	/**
	 * Decodes base64DataToSign first, so the signature covers the decoded bytes, not the Base64
	 * text.
	 */
	public String signDataB64(String provider, String base64DataToSign,
			PrivateKey privateKey, String algorithm)
					throws NoSuchAlgorithmException, NoSuchProviderException,
					InvalidKeyException, SignatureException {

		byte[] dataToSign = Base64.decode(base64DataToSign);

		byte[] signBuf = signData(provider, dataToSign, privateKey, algorithm);
		return new String(Base64.encode(signBuf));
	}

	/**
	 * Signs the UTF-8 bytes of plainData, matching the UTF-8 decoding used by verifyPlainData.
	 */
	private String signPlainData(String provider, String plainData,
			PrivateKey privateKey, String algorithm)
					throws NoSuchAlgorithmException, NoSuchProviderException,
					InvalidKeyException, SignatureException, UnsupportedEncodingException {

		byte[] dataToSign = plainData.getBytes("UTF-8");

		byte[] signBuf = signData(provider, dataToSign, privateKey, algorithm);
		return new String(Base64.encode(signBuf));
	}

	/**
	 * The verification algorithm comes only from the public key. Its mapping has one OID more than
	 * signData's, which also maps to "ECGOST34310".
	 */
	public boolean verifySignature(String provider, byte[] dataToVerify,
			byte[] signature, PublicKey publicKey)
					throws NoSuchAlgorithmException, NoSuchProviderException,
					InvalidKeyException, SignatureException {

		String algorithm = publicKey.getAlgorithm();

		if ("ECGAMMAKEY".equals(algorithm)) {
			algorithm = "ECGOST34310";
		} else if ("1.3.6.1.4.1.6801.1.5.8".equals(algorithm)) {
			algorithm = "ECGOST34310";
		} else if ("1.2.840.113549.1.1.1".equals(algorithm)) {
			algorithm = "SHA1WITHRSA";
		} else if ("1.2.398.3.10.1.1.1.1.1".equals(algorithm)) {
			algorithm = "ECGOST34310";
		}

		Signature verifier = Signature.getInstance(algorithm, provider);

		verifier.initVerify(publicKey);

		verifier.update(dataToVerify);
		return verifier.verify(signature);
	}

	/**
	 * Verifies the bytes of the file at dataPath against a Base64 signature.
	 */
	public boolean verifySignature(String provider, String dataPath,
			String signatureB64, PublicKey publicKey)
					throws NoSuchAlgorithmException, NoSuchProviderException,
					InvalidKeyException, SignatureException, FileNotFoundException, IOException {

		return verifySignature(provider, readBytesFromFile(dataPath),
				Base64.decode(signatureB64), publicKey);
	}

	/**
	 * Both data and signature arrive as Base64 and are decoded before checking.
	 */
	public boolean verifySignatureB64(String provider, String base64DataToVerify,
			String signatureB64, PublicKey publicKey)
					throws NoSuchAlgorithmException, NoSuchProviderException,
					InvalidKeyException, SignatureException {

		return verifySignature(provider, Base64.decode(base64DataToVerify),
				Base64.decode(signatureB64), publicKey);
	}

	/**
	 * Certificate overloads extract the public key and reuse the key-based versions without
	 * checking validity or usage.
	 */
	public boolean verifySignature(String provider, byte[] dataToVerify,
			byte[] signature, Certificate certificate)
					throws NoSuchAlgorithmException, NoSuchProviderException,
					InvalidKeyException, SignatureException {

		return verifySignature(provider, dataToVerify, signature,
				certificate.getPublicKey());
	}

	public boolean verifySignature(String provider, String dataPath,
			String signatureB64, Certificate certificate)
					throws NoSuchAlgorithmException, NoSuchProviderException,
					InvalidKeyException, SignatureException, FileNotFoundException, IOException {

		return verifySignature(provider, dataPath, signatureB64,
				certificate.getPublicKey());
	}

	public boolean verifySignatureB64(String provider, String base64DataToVerify,
			String signatureB64, Certificate certificate)
					throws NoSuchAlgorithmException, NoSuchProviderException,
					InvalidKeyException, SignatureException {

		return verifySignatureB64(provider, base64DataToVerify, signatureB64,
				certificate.getPublicKey());
	}

	/**
	 * Returns true and writes UTF-8 XML to outpath only when signing produced non-empty text. An
	 * empty result, which happens when there is no root element, returns false and writes nothing.
	 */
	public boolean signXmlFile(String xmlFilePath, String outpath, PrivateKey privateKey, Certificate certificate)
            throws ParserConfigurationException, SAXException, IOException, XMLSecurityException, TransformerConfigurationException, TransformerException {

		String signedXml = signXmlFile(xmlFilePath, privateKey, certificate);
		if (signedXml != null && signedXml.length() != 0) {
			toFile(signedXml, outpath);
			return true;
		}
		 
		return false;
	}

	/**
	 * Parses the file namespace-aware (needed for the xmldsig namespace lookups) and signs the
	 * whole document.
	 */
	public String signXmlFile(String xmlFilePath, PrivateKey privateKey, Certificate certificate)
            throws ParserConfigurationException, SAXException, IOException, XMLSecurityException, TransformerConfigurationException, TransformerException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// external entities and DTDs are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();

		Document document;
		try (InputStream in = new FileInputStream(xmlFilePath)) {
			document = db.parse(in);
		}

		return signXml(document, privateKey, certificate);
	}

	/**
	 * Adds an enveloped signature as the last child of the root element and returns the serialized
	 * document, or "" if there is no root.
	 */
	public String signXml(Document document, PrivateKey privateKey,
			Certificate certificate) throws XMLSecurityException,
					TransformerConfigurationException, TransformerException, IOException {

		String signatureMethod = "";
		String digestMethod = "";

		X509Certificate x509Certificate = (X509Certificate) certificate;
		// The choice follows the algorithm the issuer used to sign this certificate, not the key's
		// own algorithm. Only SHA-1 and SHA-256 RSA are recognized; every other OID, RSA included,
		// gets the GOST identifiers.
		String sigAlgOID = x509Certificate.getSigAlgOID();
		
		if (sigAlgOID.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {   
			signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1";
			digestMethod = "http://www.w3.org/2001/04/xmldsig-more#sha1";
		} else if (sigAlgOID.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) { 
			signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
			digestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";			
		} else {
			signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311";
			digestMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34311";			
		}		
		
		// An empty base URI; the reference added below also uses "", meaning the whole containing
		// document.
		XMLSignature sig = new XMLSignature(document, "", signatureMethod);

		String result = "";
		Node rootEl = document.getDocumentElement(); 

		if (rootEl != null) {

			// The Signature element must be in the tree before sign() so that the enveloped
			// transform can find and exclude it when digesting.
			rootEl.appendChild(sig.getElement());

			Transforms transforms = new Transforms(document);
			// Enveloped Signatures Transform as defined in the XML
			// Signature specification.
			transforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");

			// Canonicalization keeps comments, so comments in the document count toward the
			// digest.
			transforms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
			sig.addDocument("", transforms, digestMethod); 

			// Embedding the certificate lets verifyXml take the key from KeyInfo.
			sig.addKeyInfo(x509Certificate);
			sig.sign(privateKey);
			result = Util.xmlToString(document);
		}

		return result;
	}


	/**
	 * Parses with the same settings as signXmlFile and checks the first XML signature in the file.
	 */
	public boolean verifyXmlFile(String xmlFilePath) throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// external entities and DTDs are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();

		Document document;
		try (InputStream in = new FileInputStream(xmlFilePath)) {
			document = db.parse(in);
		}
		return verifyXml(document);
	}


	/**
	 * Returns false if no Signature element exists. Otherwise it checks the first one found in
	 * document order using the key carried in its own KeyInfo. It throws when KeyInfo has neither
	 * a certificate nor a public key.
	 */
	public boolean verifyXml(Document doc) throws XMLSignatureException,
	XMLSecurityException, Exception {
		XMLSignature signature = null; 

		Element rootElement = doc.getDocumentElement();
		Element sigElement = null;

		NodeList sigElements = rootElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		if (sigElements.getLength() == 0) {
			return false; 
		} else {
			sigElement = (Element) sigElements.item(0);
			signature = new XMLSignature(sigElement, "");
		}

		KeyInfo ki = signature.getKeyInfo();
		X509Certificate cert = ki.getX509Certificate();

		boolean res = false;

		if (cert != null) {
			// A certificate in KeyInfo takes precedence over a bare public key.
			res = signature.checkSignatureValue(cert);
		} else {
			PublicKey pk = ki.getPublicKey();
			if (pk != null) {
				res = signature.checkSignatureValue(pk);
			} else {
				throw new Exception("Cannot obtain information about public key. Verification is impossible.");
			}
		}

		return res;
	}


	/**
	 * The KeyStore type name comes from the Storage entry for the code.
	 */
	public String getStoreNameByType(int type) {
		Storage st = Storage.get(type);
		return st.getName();
	}

	/**
	 * Builds and loads a KeyStore for the store type. For PKCS12 and PKCS12_GAMMA the path becomes
	 * <storePath>/<alias>.p12. Only PKCS12 opens that file; GKS passes the path as Cp1251 bytes,
	 * and every other type passes the path or slot string's bytes as the load stream.
	 */
	public KeyStore getStore(String provider, int storeType, String storePath,
			String alias, String password) throws KeyStoreException,
					NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {

		String keyFilePath = storePath;

		if (storeType == PKCS12 || storeType == PKCS12_GAMMA) {
			if (!storePath.endsWith(File.separator)) {
				keyFilePath = new StringBuilder(storePath).append(File.separator).append(alias).append(".p12").toString();
			} else {
				keyFilePath = new StringBuilder(storePath).append(alias).append(".p12").toString();
			}
		} 

		KeyStore keyStore = KeyStore.getInstance(getStoreNameByType(storeType),
				provider);

		InputStream is = null;
		// For example, storeType PKCS12 with "/keys" and alias "a" reads /keys/a.p12. PKCS12_GAMMA
		// builds the same name but falls through to the last branch and passes its bytes.
		if (storeType == PKCS12) {
			is = new FileInputStream(keyFilePath);
		} else if (storeType == GKS) {
			byte[] buf = keyFilePath.getBytes("Cp1251");
			is = new ByteArrayInputStream(buf);
		} else {
			byte[] buf = keyFilePath.getBytes();
			is = new ByteArrayInputStream(buf);
		}

		// The stream is closed even when load fails, for example with a wrong password.
		try {
			keyStore.load(is, password.toCharArray());
		} finally {
			is.close();
		}

		System.err.println("store " + keyStore.toString());

		return keyStore;
	}



	/**
	 * Demonstration run: loads a PKCS#12 file, signs a short string with algorithm null so the
	 * key's algorithm is used, verifies the result, checks the certificate and prints each result.
	 * System.exit(0) ends the process after that.
	 */
	public static void main(String args[]) {

		try {

			// Direct construction works inside the class and still registers the provider.
			CryptoUtil cu = new CryptoUtil();

			FileInputStream is = new FileInputStream("G:/tmp/kyzmet/keys/GOSTKNCA_57aac4d0d821bbc7f3b5bcf5557985a9f82077ac.p12");
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "KALKAN");
			keyStore.load(is, "123456".toCharArray());
			is.close();

			String alias = cu.getPrivateKeyAlias(keyStore);
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias,
					"123456".toCharArray());
			X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
			
			String data = "text";
			byte[] signature = cu.signData("KALKAN", data.getBytes(), privateKey, null);

			String base64Sign = new String(Base64.encode(signature));

			System.out.println(base64Sign);

			boolean verified = cu.verifyPlainData("KALKAN", data, base64Sign, cert);

			System.out.println(verified);
			
			int res = cu.verifyCertificate("KALKAN", cert, "D:\\tmp\\rootKalkanCerts", "http://ocsp.pki.gov.kz", null, null);
			System.out.println(res);

			System.exit(0);

			String etokenPassword = "1305"; 
			
			String str = "test string";
			boolean isAuth = false;
			// A token store takes the slot list string in place of a directory path, and alias
			// null because only PKCS12 stores pick an alias.
			String tokenSignature = cu.signPlainData("KALKAN", str, ST_ETOKEN, TokenUtil.loadSlotList(Storage.ETOKEN_72K.getName()), null, etokenPassword, isAuth);

			X509Certificate x509Cert = (X509Certificate) cu.getCertificate("KALKAN", ST_ETOKEN, TokenUtil.loadSlotList( Storage.ETOKEN_72K.getName()), null, etokenPassword, isAuth);
			
			System.out.println(x509Cert.getSubjectDN());
			System.out.println(x509Cert.getNotAfter());
			System.out.println(x509Cert.getNotBefore());

			
			List<String> usageList = x509Cert.getExtendedKeyUsage();

			if (usageList != null && !usageList.isEmpty()) {
				for (String purpose : usageList) {
					System.out.println(purpose);
				}
			}

			System.out.println("sign=" + tokenSignature + "&cert=" + new String(Base64.encode(x509Cert.getEncoded())));
			
			SignUtil.getECPParams(null);

			String base1 = "MIIGGDCCBcGgAwIBAgIgd1rQx22HAJEx7/sZoDt4RprxL9bOOEpCxPytH++SfSswDgYKKwYBBAG1EQECAgUAMIIBFDEfMB0GA1UEAwwW0J3Qo9CmINCg0JogKNCT0J7QodCiKTFDMEEGA1UECww60JjQvdGE0YDQsNGB0YLRgNGD0LrRgtGD0YDQsCDQvtGC0LrRgNGL0YLRi9GFINC60LvRjtGH0LXQuTFxMG8GA1UECgxo0J3QsNGG0LjQvtC90LDQu9GM0L3Ri9C5INGD0LTQvtGB0YLQvtCy0LXRgNGP0Y7RidC40Lkg0YbQtdC90YLRgCDQoNC10YHQv9GD0LHQu9C40LrQuCDQmtCw0LfQsNGF0YHRgtCw0L0xFTATBgNVBAcMDNCQ0YHRgtCw0L3QsDEVMBMGA1UECAwM0JDRgdGC0LDQvdCwMQswCQYDVQQGEwJLWjAeFw0xNDA1MjYwNjM0MjNaFw0xNTA1MjYwNjM0MjNaMIIBQjEYMBYGA1UEBRMPSUlONzcxMDIxMzAwMjA0MRgwFgYDVQQLDA9CSU4wNTA3NDAwMDA2MTgxUjBQBgNVBAoMSdCQ0JrQptCY0J7QndCV0KDQndCe0JUg0J7QkdCp0JXQodCi0JLQniAi0KTQmNCd0JDQndCh0J7QktCr0Jkg0KbQldCd0KLQoCIxIDAeBgNVBAMMF9Co0JDQoNCY0JzQkNCdINCg0JjQkNCUMRcwFQYDVQQEDA7QqNCQ0KDQmNCc0JDQnTEZMBcGA1UEKgwQ0KHTmNCb0IbQnNKw0JvQqzEnMCUGCSqGSIb3DQEJARYYVEVNSVJaSEFOT1ZARklOQ0VOVEVSLktaMQswCQYDVQQGEwJLWjEVMBMGA1UECAwM0JDQodCi0JDQndCQMRUwEwYDVQQHDAzQkNCh0KLQkNCd0JAwYzAOBgorBgEEAbURAQUIBQADUQAGAgAAOqoAAABFQzEAAgAApVIYziuV9kb3X016t6xCaPJVLOKHU6cbr5XZQICX/uKQu+n0PLhrNkDp67Te7ulujwSHGxXw1kdnvRbtyReblqOCAqMwggKfMB0GA1UdDgQWBBRasFzWTYaDzisGg6LHAU/uBKiZfTBYBgNVHR8EUTBPMCWgI6Ahhh9odHRwOi8vY3JsLnBraS5rei9jcmwvR29zdDAuY3JsMCagJKAihiBodHRwOi8vY3JsMS5wa2kua3ovY3JsL0dvc3QwLmNybDAMBgNVHSMEBTADgAEwMGQGA1UdLgRdMFswK6ApoCeGJWh0dHA6Ly9jcmwucGtpLmt6L2NybC9Hb3N0MF9kZWx0YS5jcmwwLKAqoCiGJmh0dHA6Ly9jcmwxLnBraS5rei9jcmwvR29zdDBfZGVsdGEuY3JsMBMGA1UdJQQMMAoGCCsGAQUFBwMEMAsGA1UdDwQEAwIAwDBCBggrBgEFBQcBAQQ2MDQwMgYIKwYBBQUHMAKGJmh0dHA6Ly9wa2kuZ292Lmt6L2luZm8vY2FjZXJ0X2dvc3QuY2VyMIIBSAYDVR0gBIIBPzCCATswgbsGByqDDgMDAgEwga8wNgYIKwYBBQUHAgEWKmh0dHA6Ly9wa2kuZ292Lmt6L2luZm8vcG9saWN5X3NpZ25fbGVnLnBkZjB1BggrBgEFBQcCAjBpGmfE6/8g7+7k7+jx6CD96+Xq8vDu7e379SDk7urz7OXt8u7iIP7w6OTo9+Xx6ujsIOvo9u7sLiDP8OXk7eDn7eD35e3o5SAtIPH05fDgIN3r5ery8O7t7e7j7iDP8ODi6PLl6/zx8uLgMHsGByqDDgMDAQEwcDAwBggrBgEFBQcCARYkaHR0cDovL3BraS5nb3Yua3ovaW5mby9jYV9wb2xpY3kucGRmMDwGCCsGAQUFBwICMDAaLtDl4+vg7OXt8iDN4Pbo7u3g6/zt7uPuINPk7vHy7uLl8P/++eXj7iDW5e3y8OAwDgYKKwYBBAG1EQECAgUAA0EAzJdf8rlwxxLVzoyFKVT3Kg70uOzXdjz7GYA5APJkT6gGG9ObNHGBvTHsMyc1ip9CkunPz/evWLX9L2HtpPvf3g==";
			System.out.println(base1);

			// certificate decoding 
			InputStream inStream = new ByteArrayInputStream(Base64.decode(base1));
			inStream.close();

			System.out.println("CERTIFICATE SUBJECT: " + cert.getSubjectDN().getName());

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Exports the certificate of the last alias in a PKCS#12 file twice next to that file: as DER
	 * <cerName>.cer and as PEM-style <cerName>-b64.cer. Without a '/' in p12Path the prefix is
	 * empty, so both files go to the working directory.
	 */
	public static void exportCertFromP12(String p12Path, String storePass, String cerName) throws Exception {

		CryptoUtil cu = new CryptoUtil();

		FileInputStream is = new FileInputStream(p12Path);
		KeyStore keyStore = KeyStore.getInstance("PKCS12", "KALKAN");
		keyStore.load(is, storePass.toCharArray());
		is.close();

		String alias = cu.getPrivateKeyAlias(keyStore);
		X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

		System.out.println("CERTIFICATE SUBJECT: " + cert.getSubjectDN().getName());

		byte[] derCert = cert.getEncoded();
		FileOutputStream fos = new FileOutputStream(p12Path.substring(0, p12Path.lastIndexOf('/') + 1) + cerName  + ".cer");
		fos.write(derCert);
		fos.close();

		byte[] base64Cert = Base64.encode(derCert);
		FileOutputStream fos2 = new FileOutputStream(p12Path.substring(0, p12Path.lastIndexOf('/') + 1) + cerName  + "-b64.cer");
		// The header ends in "\r", and a "\n" precedes character 0 and every 76th character. For
		// example, 1000 Base64 characters give 13 lines of 76 and a last line of 12.
		fos2.write("-----BEGIN CERTIFICATE-----\r".getBytes());
		for (int i = 0; i < base64Cert.length; i++) {
			if (i % 76 == 0) {
				fos2.write('\n');
			}
			fos2.write(base64Cert[i]); 
		}
		fos2.write("\r\n-----END CERTIFICATE-----\r\n".getBytes());

		fos2.close();
	}

	/**
	 * Returns the last String alias in the store's enumeration order, or null if none. The store's
	 * type decides that order.
	 */
	public String getPrivateKeyAlias(KeyStore keyStore) throws KeyStoreException {

		String alias = null;
		Enumeration<?> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			Object o = aliases.nextElement();
			System.err.println(o);
			if (o instanceof String) {
				alias = (String) o;
			}
		}

		return alias;
	}

	/**
	 * Returns the first alias whose certificate fits auth, by the same rule as getCertificate: the
	 * extended key usage OID first, else key usage bit 1 (auth) or 0 (sign). It returns null if
	 * none fits.
	 */
	public String getPrivateKeyAlias(KeyStore keyStore, boolean auth)
			throws KeyStoreException, CertificateParsingException {

		Enumeration<?> aliases = keyStore.aliases();

		X509Certificate cert = null;

		while (aliases.hasMoreElements()) {
			Object o = aliases.nextElement();
			if (o instanceof String) {
				String alias = (String) o;

				cert = (X509Certificate) keyStore.getCertificate(alias);
				List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
				// KeyUsages or ExtendedUsages can be null
				if ((auth && (extendedKeyUsage != null && extendedKeyUsage.contains(PURPOSE_AUTH)))
						|| (!auth && (extendedKeyUsage != null && extendedKeyUsage.contains(PURPOSE_SIGN)))) {
					return alias;
				} else {
					boolean[] keyUsage = cert.getKeyUsage();
					// An entry whose certificate lacks the wanted OID and has no key usage is
					// skipped, not accepted.
					if (keyUsage == null) {
						continue;
					}
					if (auth && keyUsage[1]) {
						return alias;
					} else if (!auth && keyUsage[0]) {
						return alias;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Lists every String alias in enumeration order; non-key entries are included, despite the
	 * method's name.
	 */
	public List<String> getPrivateKeyAliases(KeyStore keyStore)
			throws KeyStoreException {

		List<String> aliases = new ArrayList<String>();
		Enumeration<?> aliasList = keyStore.aliases();
		while (aliasList.hasMoreElements()) {
			Object o = aliasList.nextElement();
			if (o instanceof String) {
				aliases.add((String) o);
			}
		}

		return aliases;
	}


	/**
	 * Sizes the buffer from the file length and fills it with one read call; the file must fit in
	 * an int-sized array.
	 */
	public static byte[] readBytesFromFile(String file) throws FileNotFoundException, IOException {

		FileInputStream fis = new FileInputStream(file);
		File fl = new File(file);

		byte[] bytes = new byte[(int) fl.length()];

		fis.read(bytes);
		fis.close();

		return bytes;
	}

	/**
	 * Writes the text as UTF-8, creating or overwriting the file at path.
	 */
	private void toFile(String data, String path) throws FileNotFoundException, UnsupportedEncodingException, IOException {

		FileOutputStream fos = new FileOutputStream(path);
		fos.write(data.getBytes("utf-8"));
		fos.close();
	}
}
