/*
 * Stand-in (stubs/) for NETCA's certificate: an X509Certificate and its private key, where the
 * store holds one.
 */
package net.netca.pki;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class Certificate {
	private final X509Certificate cert;
	private final PrivateKey privateKey;

	public Certificate(X509Certificate cert, PrivateKey privateKey) {
		this.cert = cert;
		this.privateKey = privateKey;
	}

	private static String attribute(X500Principal name, String type) throws PkiException {
		try {
			for (Rdn rdn : new LdapName(name.getName()).getRdns()) {
				if (rdn.getType().equalsIgnoreCase(type)) {
					return rdn.getValue().toString();
				}
			}
			return null;
		} catch (InvalidNameException e) {
			throw new PkiException("Bad name " + name);
		}
	}

	public String getIssuerCN() throws PkiException {
		return attribute(cert.getIssuerX500Principal(), "CN");
	}

	public String getIssuerO() throws PkiException {
		return attribute(cert.getIssuerX500Principal(), "O");
	}

	public String getSubjectCN() throws PkiException {
		return attribute(cert.getSubjectX500Principal(), "CN");
	}

	public Date getValidityStart() {
		return cert.getNotBefore();
	}

	public Date getValidityEnd() {
		return cert.getNotAfter();
	}

	/**
	 * The key-usage mask: digitalSignature 1, nonRepudiation 2, keyEncipherment 4,
	 * dataEncipherment 8.
	 */
	public int getKeyUsage() {
		boolean[] usage = cert.getKeyUsage();
		int mask = 0;
		for (int i = 0; usage != null && i < 4; i++) {
			mask |= usage[i] ? 1 << i : 0;
		}
		return mask;
	}

	/**
	 * Null where the store holds no private key for the certificate.
	 */
	public KeyPair getKeyPair(int flags, int purpose, String password) {
		return privateKey == null ? null : new KeyPair(privateKey);
	}

	public X509Certificate toX509Certificate() {
		return cert;
	}
}
