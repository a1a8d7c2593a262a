/*
 * Stand-in (stubs/) for NETCA's certificate store, which reads the Windows personal store through
 * NETCA's native middleware. Here the personal store is the stand-in key's certificate file (a
 * PKCS#12 file that the key's settings name, with its password there).
 */
package net.netca.pki;

import CaCall.CaAutoObj;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CertStore {
	private final List<Certificate> certs = new ArrayList<Certificate>();

	public CertStore(int type, String name) throws PkiException {
		Properties key = CaAutoObj.key();
		if (key == null) {
			throw new PkiException("No key plugged in");
		}
		try {
			for (Map.Entry<X509Certificate, PrivateKey> cert : CaAutoObj.certificates(key).entrySet()) {
				certs.add(new Certificate(cert.getKey(), cert.getValue()));
			}
		} catch (GeneralSecurityException | IOException e) {
			throw new PkiException("Can't read the store " + name + ": " + e);
		}
	}

	public int getCertificateCount() {
		return certs.size();
	}

	public Certificate getCertificate(int index) {
		return certs.get(index);
	}

	public void close() {
		certs.clear();
	}
}
