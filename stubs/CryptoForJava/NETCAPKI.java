/*
 * Stand-in (stubs/) for NETCA's NETCAPKI: the certificate fields that GdctUkey reads.
 */
package CryptoForJava;

import net.netca.pki.Certificate;
import net.netca.pki.PkiException;

public class NETCAPKI {
	/**
	 * Type 3 the issuer DN, 4 the subject DN, 7 the key-usage mask in decimal, 11 the subject CN;
	 * null for any other type.
	 */
	public static String getX509CertificateInfo(Certificate cert, int type) throws PkiException {
		switch (type) {
		case 3:
			return cert.toX509Certificate().getIssuerX500Principal().getName();
		case 4:
			return cert.toX509Certificate().getSubjectX500Principal().getName();
		case 7:
			return String.valueOf(cert.getKeyUsage());
		case 11:
			return cert.getSubjectCN();
		default:
			return null;
		}
	}
}
