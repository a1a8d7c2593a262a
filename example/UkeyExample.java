/*
 * Runs a tax client's calls on the key in order: connect over 3G, store and read back an entry,
 * print taxpayer details and CA type, set the custom PIN that sign checks, list the signing
 * certificates, then destroyCom, after which GdctUkey is unusable.
 */
import com.mimeren.etax.ukey.GdctUkey;

import java.util.List;

import net.netca.pki.Certificate;

/**
 * A tax client's calls on the key; run from the README against target/classes.
 */
public class UkeyExample {
	public static void main(String[] args) throws Exception {
		System.out.println("connect: " + GdctUkey.connect(GdctUkey.ConnectMode_3G, "user", "password", 30));
		GdctUkey.writeData("invoice", "No. 0001");
		System.out.println("readData: " + GdctUkey.readData("invoice"));
		System.out.println("taxpayer: " + GdctUkey.getTaxpayerInformation());
		System.out.println("CA type: " + GdctUkey.getCaType());
		GdctUkey.setCustomPIN("12345678");
		System.out.println("sign: " + GdctUkey.sign("hello"));
		List<Certificate> certs = GdctUkey.getX509Certificate(true);
		for (Certificate cert : certs) {
			System.out.println("e-tax signing certificate: " + cert.getSubjectCN());
		}
		GdctUkey.destroyCom();
	}
}
