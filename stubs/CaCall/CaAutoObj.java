/*
 * Stand-in (stubs/) for the UKey's COM component CaCall.CaAutoObj, which exists only with the
 * device's Windows drivers. The key is a settings file, stubs/ukey.properties or the file that the
 * system property ukey.properties names, read on each call; without that file the key is unplugged
 * and every call answers NO_KEY. What calls change is kept in memory, apart for each key file.
 * Methods take the invoke arguments and answer the result code; out values go to by-reference
 * Variants.
 */
package CaCall;

import com.jacob.com.Variant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.TreeSet;

public class CaAutoObj {
	public static final int NO_KEY = 10;
	public static final int BAD_ARGUMENT = 11;
	public static final int NOT_CONNECTED = 12;
	public static final int NO_DATA = 13;
	public static final int NO_SPACE = 14;
	public static final int NO_PRIVATE_KEY = 15;
	public static final int NOT_REGISTERED = 16;
	public static final int WRONG_PIN = 17;
	public static final int PIN_LOCKED = 18;
	public static final int NO_UIM = 19;
	public static final int NO_SEAL = 20;
	public static final int BAD_URL = 21;

	private static final String DATA = "data.";
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final Map<String, Properties> changes = new HashMap<String, Properties>();

	private static File file() {
		return new File(System.getProperty("ukey.properties", "stubs/ukey.properties")).getAbsoluteFile();
	}

	/**
	 * The settings of the key plugged in, with what calls changed; null while it is unplugged.
	 */
	public static Properties key() {
		Properties key = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(file()), StandardCharsets.UTF_8)) {
			key.load(in);
		} catch (IOException e) {
			return null;
		}
		key.putAll(changes());
		return key;
	}

	private static synchronized Properties changes() {
		return changes.computeIfAbsent(file().getPath(), path -> new Properties());
	}

	/**
	 * Changes a setting of the key plugged in; null takes the change back.
	 */
	private static void set(String name, Object value) {
		if (value == null) {
			changes().remove(name);
		} else {
			changes().setProperty(name, value.toString());
		}
	}

	/**
	 * The certificates of the key's certificate file, each with its private key or null.
	 */
	public static Map<X509Certificate, PrivateKey> certificates(Properties key) throws GeneralSecurityException, IOException {
		char[] password = key.getProperty("certPassword").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file().toPath().resolveSibling(key.getProperty("cert")))) {
			store.load(in, password);
		}
		Map<X509Certificate, PrivateKey> certs = new LinkedHashMap<X509Certificate, PrivateKey>();
		for (String alias : Collections.list(store.aliases())) {
			certs.put((X509Certificate) store.getCertificate(alias), (PrivateKey) store.getKey(alias, password));
		}
		return certs;
	}

	/**
	 * The first private key of the certificate file; for signing, one whose certificate allows
	 * digitalSignature.
	 */
	private static PrivateKey privateKey(Properties key, boolean forSign) throws GeneralSecurityException, IOException {
		for (Map.Entry<X509Certificate, PrivateKey> cert : certificates(key).entrySet()) {
			boolean[] usage = cert.getKey().getKeyUsage();
			if (cert.getValue() != null && (!forSign || usage != null && usage[0])) {
				return cert.getValue();
			}
		}
		return null;
	}

	private static boolean empty(Variant arg) {
		return arg.getString() == null || arg.getString().isEmpty();
	}

	private static int freeSpace(Properties key) {
		int free = Integer.parseInt(key.getProperty("capacity"));
		for (String name : key.stringPropertyNames()) {
			if (name.startsWith(DATA)) {
				free -= key.getProperty(name).getBytes(StandardCharsets.UTF_8).length;
			}
		}
		return free;
	}

	/**
	 * Chinese and other non-ASCII characters as \\uXXXX escapes.
	 */
	private static String escape(String text) {
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) {
			escaped.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return escaped.toString();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * Writes a setting of the key to an out parameter.
	 */
	private static int answer(String name, Variant out) {
		Properties key = key();
		if (key == null) {
			return NO_KEY;
		}
		out.putStringRef(key.getProperty(name));
		return 0;
	}

	private static int plugged() {
		return key() == null ? NO_KEY : 0;
	}

	private static int linked(Properties key) {
		return key == null ? NO_KEY : key.getProperty("link") == null ? NOT_CONNECTED : 0;
	}

	private static int release(String... names) {
		for (String name : names) {
			set(name, null);
		}
		return plugged();
	}

	public int Connect(Variant... args) {
		int result = plugged();
		int mode = args[0].getInt();
		if (result == 0 && (mode < 1 || mode > 3 || empty(args[1]) || empty(args[2]))) {
			result = BAD_ARGUMENT;
		}
		if (result == 0) {
			set("link", mode);
		}
		args[4].putIntRef(result);
		args[5].putStringRef(result == 0 ? "" : result == NO_KEY ? "No key plugged in" : "Bad mode, user or password");
		return result;
	}

	public int Disconnect(Variant... args) {
		int result = linked(key());
		if (result == 0) {
			set("link", null);
		}
		return result;
	}

	public int GetConnectMode(Variant... args) {
		Properties key = key();
		int result = linked(key);
		if (result == 0) {
			args[0].putIntRef(Integer.parseInt(key.getProperty("link")));
		}
		return result;
	}

	public int GetRSSI(Variant... args) {
		Properties key = key();
		int result = linked(key);
		if (result == 0) {
			args[0].putIntRef(Integer.parseInt(key.getProperty("rssi")));
		}
		return result;
	}

	public int GetConnectState(Variant... args) {
		Properties key = key();
		if (key == null) {
			return NO_KEY;
		}
		args[0].putIntRef(key.getProperty("link") == null ? 0 : 1);
		return 0;
	}

	public int MobileConnected(Variant... args) {
		Properties key = key();
		return key == null ? NO_KEY : key.getProperty("link") == null ? 0 : 1;
	}

	public int WriteData(Variant... args) {
		Properties key = key();
		if (key == null) {
			return NO_KEY;
		}
		String name = DATA + args[0].getString();
		int free = freeSpace(key) + key.getProperty(name, "").getBytes(StandardCharsets.UTF_8).length;
		if (args[1].getString().getBytes(StandardCharsets.UTF_8).length > free) {
			return NO_SPACE;
		}
		set(name, args[1].getString());
		return 0;
	}

	public int ReadData(Variant... args) {
		Properties key = key();
		if (key == null || key.getProperty(DATA + args[0].getString()) == null) {
			return key == null ? NO_KEY : NO_DATA;
		}
		args[1].putStringRef(key.getProperty(DATA + args[0].getString()));
		return 0;
	}

	public int RemoveData(Variant... args) {
		Properties key = key();
		if (key == null || key.getProperty(DATA + args[0].getString()) == null) {
			return key == null ? NO_KEY : NO_DATA;
		}
		set(DATA + args[0].getString(), null);
		return 0;
	}

	public int ClearData(Variant... args) {
		for (String name : changes().stringPropertyNames()) {
			if (name.startsWith(DATA)) {
				set(name, null);
			}
		}
		return plugged();
	}

	public int GetAllID(Variant... args) {
		Properties key = key();
		if (key == null) {
			return NO_KEY;
		}
		TreeSet<String> ids = new TreeSet<String>();
		for (String name : key.stringPropertyNames()) {
			if (name.startsWith(DATA)) {
				ids.add(name.substring(DATA.length()));
			}
		}
		args[0].putStringRef(String.join(",", ids));
		return 0;
	}

	public int GetDeviceFreeSpace(Variant... args) {
		Properties key = key();
		if (key == null) {
			return NO_KEY;
		}
		args[0].putStringRef(String.valueOf(freeSpace(key)));
		return 0;
	}

	public int RegisterCertificate(Variant... args) throws GeneralSecurityException, IOException {
		Properties key = key();
		if (key == null || privateKey(key, false) == null) {
			return key == null ? NO_KEY : NO_PRIVATE_KEY;
		}
		set("registered", true);
		return 0;
	}

	public int UnregisterCertificate(Variant... args) {
		Properties key = key();
		if (key == null || key.getProperty("registered") == null) {
			return key == null ? NO_KEY : NOT_REGISTERED;
		}
		set("registered", null);
		return 0;
	}

	public int freeCert(Variant... args) {
		return release("registered");
	}

	public int SetCustomPIN(Variant... args) {
		set("customPin", args[0].getString());
		return plugged();
	}

	/**
	 * Signs the text, as UTF-8, with SHA1withRSA and answers it in Base64.
	 */
	public int Sign(Variant... args) throws GeneralSecurityException, IOException {
		Properties key = key();
		int result = key == null ? NO_KEY : !key.getProperty("pin").equals(key.getProperty("customPin")) ? WRONG_PIN : 0;
		PrivateKey privateKey = result == 0 ? privateKey(key, true) : null;
		if (result == 0 && privateKey == null) {
			result = NO_PRIVATE_KEY;
		}
		if (result != 0) {
			args[3].putStringRef(result == WRONG_PIN ? "Wrong custom PIN" : "No signing key");
			return result;
		}
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(privateKey);
		signature.update(args[0].getString().getBytes(StandardCharsets.UTF_8));
		args[2].putStringRef(Base64.getEncoder().encodeToString(signature.sign()));
		return 0;
	}

	/**
	 * A wrong old PIN lowers the retries left and writes them back; with none left the PIN is
	 * locked. Success gives the retries of the settings back.
	 */
	public int ChangePIN(Variant... args) {
		Properties key = key();
		if (key == null) {
			return NO_KEY;
		}
		int retries = Integer.parseInt(key.getProperty("retries"));
		if (retries > 0 && key.getProperty("pin").equals(args[0].getString())) {
			set("pin", args[1].getString());
			set("retries", null);
			return 0;
		}
		retries = Math.max(retries - 1, 0);
		set("retries", retries);
		args[2].putIntRef(retries);
		return retries == 0 ? PIN_LOCKED : WRONG_PIN;
	}

	public int GetUKeyTime(Variant... args) {
		Properties key = key();
		if (key == null) {
			return NO_KEY;
		}
		long offset = Long.parseLong(key.getProperty("clockOffset", "0"));
		args[0].putStringRef(new SimpleDateFormat(TIME_FORMAT).format(new Date(System.currentTimeMillis() + offset)));
		return 0;
	}

	public int SetUKeyTime(Variant... args) {
		String time = args[0].getString();
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = time == null ? null : format.parse(time, position);
		if (date == null || position.getIndex() != time.length()) {
			return plugged() == 0 ? BAD_ARGUMENT : NO_KEY;
		}
		set("clockOffset", date.getTime() - System.currentTimeMillis());
		return plugged();
	}

	public int GetDeviceStatus(Variant... args) {
		Properties key = key();
		if (key == null) {
			return NO_KEY;
		}
		boolean locked = "0".equals(key.getProperty("retries"));
		args[0].putStringRef(locked ? "1" : "0");
		args[1].putStringRef(locked ? "PIN locked" : "Ready");
		return 0;
	}

	public int GetIMEI(Variant... args) {
		return answer("imei", args[0]);
	}

	public int GetIMSI(Variant... args) {
		int result = CheckUimExists();
		return result == 0 ? answer("imsi", args[0]) : result;
	}

	public int CheckUimExists(Variant... args) {
		Properties key = key();
		return key == null ? NO_KEY : key.getProperty("imsi", "").isEmpty() ? NO_UIM : 0;
	}

	public int GetUKeySerialNo(Variant... args) {
		return answer("sn", args[0]);
	}

	public int GetAllKeySn(Variant... args) {
		return answer("sn", args[0]);
	}

	public int SetSN(Variant... args) {
		if (empty(args[0])) {
			return BAD_ARGUMENT;
		}
		set("sn", args[0].getString());
		return plugged();
	}

	public int GetTaxpayerInformation(Variant... args) {
		Properties key = key();
		if (key == null) {
			return NO_KEY;
		}
		args[0].putStringRef(escape(key.getProperty("taxpayer")));
		return 0;
	}

	public int GetAllKeyNsrinfo(Variant... args) {
		return GetTaxpayerInformation(args);
	}

	public int GetAllKeyCount(Variant... args) {
		int result = plugged();
		args[0].putIntRef(result == 0 ? 1 : 0);
		return result;
	}

	public int GetCAType(Variant... args) {
		Properties key = key();
		if (key == null) {
			return NO_KEY;
		}
		args[0].putIntRef(Integer.parseInt(key.getProperty("caType")));
		return 0;
	}

	/**
	 * Answers the given number of random bytes in hex.
	 */
	public int GetRandomGene(Variant... args) {
		byte[] random = new byte[args[0].getInt()];
		new SecureRandom().nextBytes(random);
		StringBuilder hex = new StringBuilder();
		for (byte b : random) {
			hex.append(String.format("%02x", b));
		}
		args[1].putStringRef(hex.toString());
		return plugged();
	}

	/**
	 * Answers the folder of the key's files itself, not a result code.
	 */
	public Object GetSystemPath(Variant... args) {
		return plugged() == 0 ? file().getParent() : NO_KEY;
	}

	public int CheckUKeyExists(Variant... args) {
		return plugged();
	}

	public int UKeyConnected(Variant... args) {
		return plugged();
	}

	public int FindFsKeyVIDPID(Variant... args) {
		return plugged();
	}

	public int GetSeal(Variant... args) {
		Properties key = key();
		if (key == null || key.getProperty("seal", "").isEmpty()) {
			return key == null ? NO_KEY : NO_SEAL;
		}
		args[0].putStringRef(key.getProperty("seal"));
		return 0;
	}

	public int WriteSeal(Variant... args) {
		set("seal", args[0].getString());
		return plugged();
	}

	public int RemoveSeal(Variant... args) {
		int result = GetSeal(new Variant("", true));
		if (result == 0) {
			set("seal", "");
		}
		return result;
	}

	/**
	 * Reads the seal at the URL, as UTF-8 text, stores it and writes it out.
	 */
	public int UpdateSeal(Variant... args) {
		if (plugged() != 0) {
			return NO_KEY;
		}
		try (Scanner in = new Scanner(new URL(args[0].getString()).openStream(), "UTF-8")) {
			String seal = in.useDelimiter("\\A").hasNext() ? in.next() : "";
			set("seal", seal);
			args[1].putStringRef(seal);
			return 0;
		} catch (IOException e) {
			return BAD_URL;
		}
	}

	public int SMS_Send(Variant... args) {
		Properties key = key();
		int result = linked(key);
		if (result != 0 || empty(args[0])) {
			return result != 0 ? result : BAD_ARGUMENT;
		}
		String sms = "{\"phone\":" + quote(args[0].getString()) + ",\"content\":" + quote(args[1].getString()) + "}";
		set("sms", key.containsKey("sms") ? key.getProperty("sms") + "," + sms : sms);
		return 0;
	}

	public int QueryAllSms(Variant... args) {
		Properties key = key();
		if (key == null) {
			return NO_KEY;
		}
		args[0].putStringRef("[" + key.getProperty("sms", "") + "]");
		return 0;
	}

	public int ComFree(Variant... args) {
		return release("link", "customPin");
	}

	public int JavaDestroy(Variant... args) {
		return release("link", "customPin", "registered");
	}
}
