/*
 * Stand-in (stubs/) for NETCA's key pair: the private key of a certificate in the store.
 */
package net.netca.pki;

import java.security.PrivateKey;

public class KeyPair {
	private final PrivateKey privateKey;

	public KeyPair(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}
}
