/*
 * Checks GdctUkey call by call. Before each test, TestKey.plug writes a settings file into that
 * test's own temporary folder. Calls report failure either as a nonzero result or as a
 * GdctUkeyException, and some tests compare its operResult with the CaAutoObj codes. Some tests
 * call plug again mid-test to change one setting, or point ukey.properties at a missing file to
 * unplug the key.
 */
package com.mimeren.etax.ukey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CaCall.CaAutoObj;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calls on the key and its renewal component, each test on a fresh stand-in key.
 */
class GdctUkeyTest {
	@TempDir
	Path folder;

	@BeforeEach
	void plug() throws IOException {
		TestKey.plug(folder);
	}

	@Test
	void mobileLink() {
		// An empty user is refused, so no link exists and getRssi, which needs one, throws.
		assertNotEquals(0, GdctUkey.connect(GdctUkey.ConnectMode_3G, "", "secret", 30));
		assertThrows(GdctUkeyException.class, GdctUkey::getRssi);
		assertEquals(0, GdctUkey.connect(GdctUkey.ConnectMode_ADSL, "user", "secret", 30));
		assertEquals(ConnectMode.MODE_ADSL, GdctUkey.getConnectMode());
		assertEquals(GdctUkey.ConnectState_Connected, GdctUkey.getConnectState());
		assertEquals(GdctUkey.MobileConnectState_Connected, GdctUkey.mobileConnect());
		assertEquals(23, GdctUkey.getRssi());
		GdctUkey.disconnect();
		assertEquals(GdctUkey.ConnectState_Unconnected, GdctUkey.getConnectState());
		assertThrows(GdctUkeyException.class, GdctUkey::disconnect);
	}

	@Test
	void dataArea() throws IOException {
		GdctUkey.writeData("b", "二");
		GdctUkey.writeData("a", "one");
		assertEquals("one", GdctUkey.readData("a"));
		// Ids come sorted, a before b, whatever the order of writing.
		assertEquals("a,b", GdctUkey.getAllId());
		// The two entries use 6 bytes: "one" is 3 and "二" is 3 in UTF-8.
		assertEquals(String.valueOf(65536 - 6), GdctUkey.getDeviceFreeSpace());
		GdctUkey.removeData("a");
		GdctUkeyException e = assertThrows(GdctUkeyException.class, () -> GdctUkey.readData("a"));
		assertEquals(CaAutoObj.NO_DATA, e.getOperResult());
		GdctUkey.clearData();
		assertEquals("", GdctUkey.getAllId());
		// The data was cleared above, so a capacity of 4 bytes leaves no room for the 5 bytes of
		// "12345".
		TestKey.plug(folder, "capacity", "4");
		assertThrows(GdctUkeyException.class, () -> GdctUkey.writeData("a", "12345"));
	}

	@Test
	void certificateRegistration() {
		assertThrows(GdctUkeyException.class, GdctUkey::unregisterCertificate);
		assertEquals(0, GdctUkey.registerCert());
		GdctUkey.freeCert();
		assertThrows(GdctUkeyException.class, GdctUkey::unregisterCertificate);
		GdctUkey.registerCertificate();
		GdctUkey.unregisterCertificate();
	}

	@Test
	void signing() throws Exception {
		GdctUkey.setCustomPIN("00000000");
		GdctUkeyException e = assertThrows(GdctUkeyException.class, () -> GdctUkey.sign("text"));
		assertEquals(CaAutoObj.WRONG_PIN, e.getOperResult());
		// With the right PIN, the Base64 signature must verify as SHA1withRSA over the UTF-8 text
		// under the shipped certificate's public key.
		GdctUkey.setCustomPIN("12345678");
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(TestKey.shippedCertificate());
		signature.update("text".getBytes(StandardCharsets.UTF_8));
		assertTrue(signature.verify(Base64.getDecoder().decode(GdctUkey.sign("text"))));
	}

	@Test
	void changePin() {
		// A wrong old PIN answers the retries left, 5 here.
		assertEquals(5, GdctUkey.changePin("00000000", "11111111"));
		assertEquals(GdctUkey.ChangePin_Success, GdctUkey.changePin("12345678", "11111111"));
		assertEquals(0, GdctUkey.checkPin("11111111"));
		// Success restored the count, so the next six wrong tries answer 5 down to 0.
		for (int retries = 5; retries >= 0; retries--) {
			assertEquals(retries, GdctUkey.changePin("00000000", "22222222"));
		}
		// With no tries left, even the right old PIN answers 0, and the device status code turns
		// to 1.
		assertEquals(0, GdctUkey.changePin("11111111", "22222222"));
		assertEquals("1", GdctUkey.getDeviceStatus().getCode());
	}

	@Test
	void keyClock() {
		GdctUkey.setUkeyTime("2030-01-02 03:04:05");
		// Only the minute is compared because the clock runs on: set at 03:04:05, the prefix holds
		// for the next 54 seconds.
		assertTrue(GdctUkey.getUkeyTime().startsWith("2030-01-02 03:04"));
		assertThrows(GdctUkeyException.class, () -> GdctUkey.setUkeyTime("2030-13-02 03:04:05"));
	}

	@Test
	void identityAndStatus() {
		assertEquals("0", GdctUkey.getDeviceStatus().getCode());
		assertEquals("860000000000001", GdctUkey.getImei());
		assertEquals("460030000000001", GdctUkey.getImsi());
		GdctUkey.setSN("440100201899999");
		assertEquals("440100201899999", GdctUkey.getUKeySerialNo());
		assertEquals(folder.toString(), GdctUkey.getSystemPath());
		// Eight hex digits at two per byte means four random bytes.
		assertTrue(GdctUkey.getRandomGene().matches("[0-9a-f]{8}"));
	}

	@Test
	void presence() throws IOException {
		assertEquals(0, GdctUkey.checkUKeyExists());
		assertEquals(0, GdctUkey.checkUIMExists());
		assertEquals(0, GdctUkey.uKeyConnected());
		assertEquals(0, GdctUkey.FindFsKeyVIDPID());
		// An empty imsi means no UIM card, so getImsi fails as well.
		TestKey.plug(folder, "imsi", "");
		assertNotEquals(0, GdctUkey.checkUIMExists());
		assertThrows(GdctUkeyException.class, GdctUkey::getImsi);
		// The named file does not exist, which unplugs the key; the next test's plug sets the
		// property back.
		System.setProperty("ukey.properties", folder.resolve("unplugged.properties").toString());
		assertNotEquals(0, GdctUkey.checkUKeyExists());
		assertThrows(GdctUkeyException.class, GdctUkey::uKeyConnected);
	}

	@Test
	void taxpayer() {
		assertTrue(GdctUkey.getTaxpayerInformation().contains("\"NSRMC\":\"\\u5e7f\\u5dde"));
		assertEquals(CaType.NETCA, GdctUkey.getCaType());
	}

	@Test
	void seal() throws IOException {
		assertThrows(GdctUkeyException.class, GdctUkey::getSeal);
		GdctUkey.writeSeal("seal-1");
		assertEquals("seal-1", GdctUkey.getSeal());
		GdctUkey.removeSeal();
		assertThrows(GdctUkeyException.class, GdctUkey::removeSeal);
		Path seal = Files.write(folder.resolve("seal.txt"), "seal-2".getBytes(StandardCharsets.UTF_8));
		// A file: URI made from the path lets updateSeal load the seal from disk.
		assertEquals(0, GdctUkey.updateSeal(seal.toUri().toString()));
		assertEquals("seal-2", GdctUkey.getSeal());
	}

	@Test
	void sms() {
		assertThrows(GdctUkeyException.class, () -> GdctUkey.sendSMS("13800000000", "hi"));
		GdctUkey.connect(GdctUkey.ConnectMode_3G, "user", "secret", 30);
		GdctUkey.sendSMS("13800000000", "say \"hi\"");
		GdctUkey.sendSMS("13900000000", "bye");
		// Messages are listed in send order as a JSON array, with the quotes inside the content
		// escaped.
		assertEquals("[{\"phone\":\"13800000000\",\"content\":\"say \\\"hi\\\"\"},"
				+ "{\"phone\":\"13900000000\",\"content\":\"bye\"}]", GdctUkey.queryAllSms());
	}

	@Test
	void allKeys() {
		GdctUkey.setSN("440100201899999");
		// One key is plugged in, so the all-key calls answer its serial and its taxpayer
		// information.
		assertEquals(1, GdctUkey.getAllKeyCount());
		assertEquals("440100201899999", GdctUkey.getAllKeySn());
		assertEquals(GdctUkey.getTaxpayerInformation(), GdctUkey.getAllKeyNsrinfo());
	}

	@Test
	void certificateRenewal() throws Exception {
		X509Certificate cert = TestKey.shippedCertificate();
		String sn = cert.getSerialNumber().toString(16);
		String addr = "http://localhost/renewal";
		assertEquals(0, GdctUkey.checkPin("12345678"));
		assertNotEquals(0, GdctUkey.checkPin("00000000"));
		assertEquals(0, GdctUkey.checkCertValidDate(addr, sn));
		assertNotEquals(0, GdctUkey.checkCertValidDate(addr, "abc"));
		assertNotEquals(0, GdctUkey.certRenewal(addr, "00000000", sn));
		assertEquals(0, GdctUkey.certRenewal(addr, "12345678", sn));
		// The dates are filled in place, as Java has no out parameters; starting them at 0 makes a
		// missed update fail the checks.
		Date begindate = new Date(0);
		Date enddate = new Date(0);
		assertEquals(0, GdctUkey.GetCertValidDate(addr, sn, 1, begindate, enddate));
		assertEquals(cert.getNotBefore(), begindate);
		assertEquals(cert.getNotAfter(), enddate);
		assertEquals(0, GdctUkey.NewcertRenewal(addr, "12345678", sn, 1));
	}
}
