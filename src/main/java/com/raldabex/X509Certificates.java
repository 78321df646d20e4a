/*
 * Keeps the HTTPS server key and certificate in one keystore file. loadKeyStore reads the file, or
 * returns an empty store when there is none. storeKey writes a new single-entry store through a
 * temporary file. importCert accepts a PEM chain and key only after its name, key match and
 * validity checks pass, then calls storeKey, and generateSelfSignedCert does the same with a new
 * key pair. checkCert and getSelfSignedPem only read the stored entry. loadKeyStore and storeKey
 * are synchronized on the class, so a read never overlaps a write in this process.
 */
package com.raldabex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * The HTTPS server certificate, kept in the PKCS12 keystore raldabex.keys in the working directory
 * (one key entry, alias "server"). A certificate bought elsewhere is imported from the PEM files
 * <ServerName>.crt (certificate chain) and <ServerName>.key (PKCS#8 or PKCS#1 RSA private key);
 * otherwise a self-signed one is generated for the server name.
 */
public class X509Certificates {

	static final String KEYSTORE = "raldabex.keys";
	/**
	 * The same password protects both the keystore file and the key entry inside it.
	 */
	static final char[] KEYSTORE_PASSWORD = "raldabex".toCharArray();
	private static final String ALIAS = "server";

	/**
	 * A wrong password or a damaged file makes load throw, which reaches the caller.
	 */
	static synchronized KeyStore loadKeyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		File f = new File(KEYSTORE);
		if (f.exists()) {
			FileInputStream in = new FileInputStream(f);
			try { ks.load(in, KEYSTORE_PASSWORD); } finally { in.close(); }
		} else
			ks.load(null, null);
		return ks;
	}

	/**
	 * The store is built from scratch, so it holds exactly one entry; writing a temporary file and
	 * moving it over the old one means no reader sees a half-written keystore.
	 */
	private static synchronized void storeKey(PrivateKey key, Certificate[] chain) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(ALIAS, key, KEYSTORE_PASSWORD, chain);
		File tmp = new File(KEYSTORE + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try { ks.store(out, KEYSTORE_PASSWORD); } finally { out.close(); }
		Files.move(tmp.toPath(), new File(KEYSTORE).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Imports <name>.crt and <name>.key when they are newer than the keystore.
	 * @return 1 imported, 0 nothing to import, -2 certificate not valid for name or key, -1 exception
	 */
	static int importCert(String name) {
		File crt = new File(name + ".crt");
		File keyFile = new File(name + ".key");
		if (!crt.canRead() || !keyFile.canRead())
			return 0;
		File ksFile = new File(KEYSTORE);
		// A keystore written after both files, including one written by an earlier import or by
		// generateSelfSignedCert, returns 0 until either file is touched again.
		if (ksFile.exists() && ksFile.lastModified() >= Math.max(crt.lastModified(), keyFile.lastModified()))
			return 0;
		try {
			Collection<? extends Certificate> certs;
			FileInputStream in = new FileInputStream(crt);
			try { certs = CertificateFactory.getInstance("X.509").generateCertificates(in); } finally { in.close(); }
			if (certs.isEmpty())
				return -2;
			Certificate[] chain = certs.toArray(new Certificate[0]);
			// The first certificate in the file is taken as the server certificate; all of them
			// are stored in file order as the chain.
			X509Certificate cert = (X509Certificate) chain[0];
			PrivateKey key = readPrivateKey(new String(Files.readAllBytes(keyFile.toPath()), "US-ASCII"));
			// The key must sign data that the certificate's public key verifies;
			// CertificateExpiredException gives -2, but a certificate not yet valid reaches the
			// general catch and gives -1.
			if (key == null || !matchesName(cert, name) || !keyMatches(key, cert))
				return -2;
			cert.checkValidity();
			storeKey(key, chain);
			return 1;
		} catch (java.security.cert.CertificateExpiredException e) {
			return -2;
		} catch (Exception e) {
			return -1;
		}
	}

	// the key belongs to the certificate when a signature made with it verifies with the certificate
	private static boolean keyMatches(PrivateKey key, X509Certificate cert) {
		try {
			// The certificate's own encoding serves only as test data for the signature.
			Signature s = Signature.getInstance(key.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA");
			byte[] probe = cert.getEncoded();
			s.initSign(key);
			s.update(probe);
			byte[] sig = s.sign();
			s.initVerify(cert.getPublicKey());
			s.update(probe);
			return s.verify(sig);
		} catch (Exception e) {
			return false;
		}
	}

	private static PrivateKey readPrivateKey(String pem) throws Exception {
		for (String type : new String[] { "PRIVATE KEY", "RSA PRIVATE KEY" }) {
			int b = pem.indexOf("-----BEGIN " + type + "-----");
			int e = pem.indexOf("-----END " + type + "-----");
			if (b < 0 || e < b)
				continue;
			// The marker adds 16 characters ("-----BEGIN " plus "-----") to the type, so for "RSA
			// PRIVATE KEY" the Base64 starts 31 characters after b; the MIME decoder skips line
			// breaks.
			byte[] der = Base64.getMimeDecoder().decode(pem.substring(b + type.length() + 16, e));
			if (type.equals("PRIVATE KEY")) {
				try {
					// A PKCS#8 key is tried as RSA first and then as EC.
					return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
				} catch (Exception ex) {
					return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
				}
			}
			// A PKCS#1 block is parsed by Bouncy Castle and rebuilt as a JDK CRT key spec.
			RSAPrivateKey k = RSAPrivateKey.getInstance(der);
			return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
					k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient()));
		}
		return null;
	}

	private static boolean matchesName(X509Certificate cert, String name) throws Exception {
		// Null when the certificate has no alternative names; each entry is a list whose index 1
		// holds the name.
		Collection<List<?>> alt = cert.getSubjectAlternativeNames();
		if (alt != null)
			for (List<?> entry : alt) {
				String n = entry.get(1).toString();
				if (n.equalsIgnoreCase(name))
					return true;
				// A wildcard covers one label: "*.home.lan" matches "nas.home.lan" (".home.lan" on
				// both sides) but not "a.nas.home.lan".
				if (n.startsWith("*.") && name.indexOf('.') > 0 && name.substring(name.indexOf('.')).equalsIgnoreCase(n.substring(1)))
					return true;
			}
		// The subject CN is checked as well, whether or not alternative names are present.
		for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
			if (rdn.getType().equalsIgnoreCase("CN") && rdn.getValue().toString().equalsIgnoreCase(name))
				return true;
		return false;
	}

	/**
	 * True when the keystore holds a key with a certificate valid now for name.
	 */
	static boolean checkCert(String name) {
		try {
			KeyStore ks = loadKeyStore();
			if (!ks.isKeyEntry(ALIAS))
				return false;
			X509Certificate cert = (X509Certificate) ks.getCertificate(ALIAS);
			// Throws when the certificate is expired or not yet valid, and the catch turns that
			// into false.
			cert.checkValidity();
			return matchesName(cert, name);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Makes a new RSA key and a self-signed certificate for name, valid 10 years, and stores them.
	 */
	static boolean generateSelfSignedCert(String name) {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			long now = System.currentTimeMillis();
			X509V3CertificateGenerator g = new X509V3CertificateGenerator();
			// Random 64-bit serial, never negative.
			g.setSerialNumber(new BigInteger(64, new SecureRandom()));
			X500Principal dn = new X500Principal("CN=" + Rdn.escapeValue(name));
			g.setIssuerDN(dn);
			g.setSubjectDN(dn);
			// Valid from one day (86400000 ms) before now to 3650 days after it.
			g.setNotBefore(new Date(now - 86400000L));
			g.setNotAfter(new Date(now + 3650L * 86400000L));
			g.setPublicKey(kp.getPublic());
			g.setSignatureAlgorithm("SHA256WithRSA");
			boolean ip = name.matches("[0-9.]+") || name.indexOf(':') >= 0;
			g.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false,
					new GeneralNames(new GeneralName(ip ? GeneralName.iPAddress : GeneralName.dNSName, name)));
			X509Certificate cert = g.generate(kp.getPrivate());
			// stored as a plain JDK certificate
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
			storeKey(kp.getPrivate(), new Certificate[] { cert });
			return true;
		} catch (Exception e) {
			raldabex.errorLog("Error generating self-signed certificate for [" + name + "]: " + e);
			return false;
		}
	}

	/**
	 * The server certificate in PEM form when it is self-signed, so clients can trust it; null otherwise.
	 */
	static String getSelfSignedPem() {
		try {
			X509Certificate cert = (X509Certificate) loadKeyStore().getCertificate(ALIAS);
			// Self-signed is judged only by subject equal to issuer; the signature is not checked.
			if (cert == null || !cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
				return null;
			// Base64 in 64-character lines, the usual PEM layout.
			return "-----BEGIN CERTIFICATE-----\n"
					+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
					+ "\n-----END CERTIFICATE-----\n";
		} catch (Exception e) {
			return null;
		}
	}
}
