/*
 * Builds two PKCS12 stores once, in a class-wide temporary folder. Each test points the key at one
 * store with a chosen CATYPE and checks which subject CNs GdctUkey.getX509Certificate returns for
 * each flag and key use. All certificates share one RSA key pair and one password. They differ in
 * issuer, key usage, e-tax extension, validity window and whether the private key is stored.
 * Results are compared as sets, so the order of the returned list does not count.
 */
package com.mimeren.etax.ukey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.netca.pki.Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scans of the personal store, on one store of certificates made around the current time.
 */
class CertificateTest {
	/**
	 * SIGN carries digitalSignature; ENCRYPT shares nonRepudiation but lacks digitalSignature,
	 * which makes 辛 the only keyed certificate of the other key use.
	 */
	private static final int SIGN = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
	private static final int ENCRYPT = KeyUsage.nonRepudiation | KeyUsage.dataEncipherment;
	private static final ASN1Encodable ETAX = new DERUTF8String("TYST-ETAX");
	/**
	 * The L makes DAY a long, so 365 * DAY, which is 31,536,000,000 ms, does not overflow int.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * One password guards both stores and every key entry; plug passes it to the key as
	 * certPassword.
	 */
	private static final String PASSWORD = "secret";

	@TempDir
	static Path folder;
	private static KeyPair keyPair;
	private static X509Certificate expired;

	@BeforeAll
	static void makeStores() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keyPair = generator.generateKeyPair();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty store; a KeyStore must be loaded before entries can be
		// added.
		store.load(null, null);
		// Serials are store.size() + 1 at the time of adding, so 甲 gets 1, etax 2, and 己, the
		// seventh, gets 7.
		add(store, "甲", "CN=NETCA CA", SIGN, ETAX, 0, true);
		add(store, "etax", "CN=NETCA CA", SIGN, new DEROctetString("TYST-ETAX".getBytes("UTF-8")), 0, true);
		add(store, "乙", "CN=NETCA CA", SIGN, null, 0, true);
		add(store, "丙", "CN=GDCA CA,O=TYST-ETAX", SIGN, null, 0, true);
		add(store, "丁", "CN=GDCA CA", SIGN, null, 0, true);
		add(store, "戊", "CN=Other CA", SIGN, ETAX, 0, true);
		expired = add(store, "己", "CN=NETCA CA", SIGN, ETAX, -800, true);
		add(store, "庚", "CN=NETCA CA", SIGN, ETAX, 3, true);
		add(store, "辛", "CN=NETCA CA", ENCRYPT, ETAX, 0, true);
		add(store, "壬", "CN=NETCA CA", SIGN, ETAX, 0, false);
		save(store, "certs.p12");
		KeyStore withoutKeys = KeyStore.getInstance("PKCS12");
		withoutKeys.load(null, null);
		add(withoutKeys, "癸", "CN=NETCA CA", SIGN, ETAX, 0, false);
		save(withoutKeys, "nokeys.p12");
	}

	/**
	 * A certificate valid for a year from the given day less one, with or without its private key.
	 */
	private static X509Certificate add(KeyStore store, String cn, String issuer, int usage, ASN1Encodable etax,
			int day, boolean withKey) throws Exception {
		// Day 0 starts one day back, so the certificate is already valid when the tests run; day
		// -800 gives a window that ended 436 days ago, and day 3 one that starts two days ahead.
		Date start = new Date(System.currentTimeMillis() + (day - 1) * DAY);
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(store.size() + 1), start, new Date(start.getTime() + 365 * DAY),
				new X500Name("CN=" + cn), keyPair.getPublic());
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
		if (etax != null) {
			builder.addExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.18760.1.12.12.1"), false, etax);
		}
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
		if (withKey) {
			store.setKeyEntry(cn, keyPair.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] { cert });
		} else {
			store.setCertificateEntry(cn, cert);
		}
		return cert;
	}

	private static void save(KeyStore store, String name) throws Exception {
		try (OutputStream out = Files.newOutputStream(folder.resolve(name))) {
			store.store(out, PASSWORD.toCharArray());
		}
	}

	/**
	 * The taxpayer information holds just CATYPE, which picks between the extension route and the
	 * issuer route. The store name is relative; save wrote the stores into the same folder where
	 * plug writes the key settings.
	 */
	private static void plug(String cert, String caType) throws Exception {
		TestKey.plug(folder, "cert", cert, "certPassword", PASSWORD, "taxpayer", "{\"CATYPE\":\"" + caType + "\"}");
	}

	private static Set<String> subjects(List<Certificate> certs) throws Exception {
		Set<String> cns = new TreeSet<String>();
		for (Certificate cert : certs) {
			cns.add(cert.getSubjectCN());
		}
		return cns;
	}

	private static Set<String> set(String... cns) {
		return new TreeSet<String>(Arrays.asList(cns));
	}

	/**
	 * The extension route, as UTF8String or OCTET STRING, needs CATYPE 1; TYST-ETAX in the issuer
	 * needs CATYPE 2. Other issuers, invalid dates, the other key use and no private key are
	 * skipped.
	 */
	@Test
	void etaxCertificates() throws Exception {
		plug("certs.p12", "1");
		// With CATYPE 1 the default matches flag 1, and both extension encodings pass. 乙 lacks the
		// extension and 戊 has the wrong issuer. 己 and 庚 are outside their dates, 辛 has the other
		// key use and 壬 has no private key.
		assertEquals(set("etax", "甲"), subjects(GdctUkey.getX509Certificate(true)));
		assertEquals(set("etax", "甲"), subjects(GdctUkey.getX509Certificate(true, 1)));
		// false asks for the other key use; 辛 is the only keyed, valid certificate that has it.
		assertEquals(set("辛"), subjects(GdctUkey.getX509Certificate(false)));
		plug("certs.p12", "2");
		// With CATYPE 2 only TYST-ETAX in the issuer counts, so 丙 alone passes and the extension
		// holders drop out.
		assertEquals(set("丙"), subjects(GdctUkey.getX509Certificate(true, 1)));
	}

	/**
	 * Flag 2 keeps GDCA without TYST-ETAX and NETCA without the e-tax extension, flag 3 keeps all;
	 * both skip an ASCII-only CN.
	 */
	@Test
	void otherAndAllCertificates() throws Exception {
		plug("certs.p12", "1");
		assertEquals(set("丁", "乙"), subjects(GdctUkey.getX509Certificate(true, 2)));
		// Flag 3 also takes 丙 although CATYPE is 1, yet etax, which flag 1 keeps, drops out for
		// its ASCII-only CN.
		assertEquals(set("丁", "丙", "乙", "甲"), subjects(GdctUkey.getX509Certificate(true, 3)));
		assertEquals(set("辛"), subjects(GdctUkey.getX509Certificate(false, 3)));
		// Flag 4 gives null rather than an empty list.
		assertNull(GdctUkey.getX509Certificate(true, 4));
	}

	@Test
	void noPrivateKeyOrExpired() throws Exception {
		plug("nokeys.p12", "1");
		assertNotEquals(0, GdctUkey.registerCert());
		plug("certs.p12", "1");
		// expired is 己, whose serial 7 goes in as hex "7"; its end date is past, so the validity
		// check fails.
		assertNotEquals(0, GdctUkey.checkCertValidDate("http://localhost/renewal", expired.getSerialNumber().toString(16)));
	}
}
