/*
 * Stand-in (stubs/) for NETCA's PKI exception.
 */
package net.netca.pki;

public class PkiException extends Exception {
	private static final long serialVersionUID = 1L;

	public PkiException(String message) {
		super(message);
	}
}
