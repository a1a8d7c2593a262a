package com.mimeren.etax.ukey;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * Plugs in a key of the test's own: the shipped key's settings, with the given changes, in a file
 * of the folder, which the system property ukey.properties names.
 */
final class TestKey {
	static void plug(Path folder, String... changes) throws IOException {
		Properties key = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get("stubs/ukey.properties"), StandardCharsets.UTF_8)) {
			key.load(in);
		}
		key.setProperty("cert", Paths.get("stubs/ukey.p12").toAbsolutePath().toString());
		for (int i = 0; i < changes.length; i += 2) {
			key.setProperty(changes[i], changes[i + 1]);
		}
		Path file = folder.resolve("ukey.properties");
		try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
			key.store(out, null);
		}
		System.setProperty("ukey.properties", file.toString());
	}

	static X509Certificate shippedCertificate() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get("stubs/ukey.p12"))) {
			store.load(in, "12345678".toCharArray());
		}
		return (X509Certificate) store.getCertificate("ukey");
	}
}
