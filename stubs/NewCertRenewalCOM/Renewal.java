/*
 * Stand-in (stubs/) for the key's COM component NewCertRenewalCOM.Renewal, which exists only with
 * the device's Windows drivers. It checks the PIN against the stand-in key (CaCall.CaAutoObj) and
 * finds the certificate by its serial number (hex) in the key's certificate file, where
 * GetCertValidDate answers its validity dates; the CA's renewal server at addr is not contacted.
 */
package NewCertRenewalCOM;

import CaCall.CaAutoObj;

import com.jacob.com.Variant;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class Renewal {
	public static final int EXPIRED = 30;
	public static final int UNKNOWN_CERT = 31;

	public int CheckPin(Variant... args) throws GeneralSecurityException, IOException {
		return check(args[0].getString(), null);
	}

	public int CheckCertValidDate(Variant... args) throws GeneralSecurityException, IOException {
		return check(null, args[1].getString());
	}

	public int CertRenewal(Variant... args) throws GeneralSecurityException, IOException {
		return check(args[1].getString(), args[2].getString());
	}

	public int GetCertValidDate(Variant... args) throws GeneralSecurityException, IOException {
		int code = check(null, args[1].getString());
		if (code == 0 || code == EXPIRED) {
			X509Certificate cert = find(CaAutoObj.key(), args[1].getString());
			args[3].putDateRef(cert.getNotBefore());
			args[4].putDateRef(cert.getNotAfter());
		}
		return code;
	}

	public int NewCertRenewal(Variant... args) throws GeneralSecurityException, IOException {
		return check(args[1].getString(), args[2].getString());
	}

	/**
	 * Checks the PIN where one is given, then the certificate where a serial number is given.
	 */
	private static int check(String pin, String sn) throws GeneralSecurityException, IOException {
		Properties key = CaAutoObj.key();
		if (key == null) {
			return CaAutoObj.NO_KEY;
		}
		if (pin != null && !pin.equals(key.getProperty("pin"))) {
			return CaAutoObj.WRONG_PIN;
		}
		if (sn == null) {
			return 0;
		}
		X509Certificate cert = find(key, sn);
		if (cert == null) {
			return UNKNOWN_CERT;
		}
		try {
			cert.checkValidity();
			return 0;
		} catch (GeneralSecurityException e) {
			return EXPIRED;
		}
	}

	private static X509Certificate find(Properties key, String sn) throws GeneralSecurityException, IOException {
		for (X509Certificate cert : CaAutoObj.certificates(key).keySet()) {
			if (sn.matches("[0-9a-fA-F]+") && cert.getSerialNumber().equals(new BigInteger(sn, 16))) {
				return cert;
			}
		}
		return null;
	}
}
