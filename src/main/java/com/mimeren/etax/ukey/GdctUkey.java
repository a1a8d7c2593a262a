/*
 * Drives a USB key and its companion functions through two COM automation objects, and picks out
 * usable tax certificates from the personal certificate store. Most device wrappers pass
 * by-reference Variants as out-parameters, call invoke on the shared acx object, send the int
 * result through mustSuccess so that any non-zero code becomes a GdctUkeyException, and then read
 * the out value. Some wrappers return the raw code instead, and the renewal wrappers use a second
 * object that is created lazily. The certificate scans filter store entries by issuer, validity
 * window, key use, a private extension and the key's taxpayer information. After destroyCom nulls
 * acx, every acx-based wrapper fails with a NullPointerException.
 */
package com.mimeren.etax.ukey;

import CryptoForJava.NETCAPKI;

import com.foresee.util.UnicodetoUTF8;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.netca.pki.CertStore;
import net.netca.pki.Certificate;
import net.netca.pki.KeyPair;
import net.netca.pki.PkiException;

public class GdctUkey {
	public static final int ConnectMode_3G = 1;
	public static final int ConnectMode_1X =  2;
	public static final int ConnectMode_ADSL = 3;
	
	public static final int ConnectState_Connected = 1;
	public static final int ConnectState_Unconnected = 0;
	
	public static final int MobileConnectState_Connected = 1;
	public static final int MobileConnectState_Unconnected = 0;
	
	public static final int ChangePin_Success = 100;
	
	public static final int Oper_Success = 0;
	
	/**
	 * Set lazily by newCertRenewalCOM and never reset, so the renewal object is created at most
	 * once unless it is cleared from outside.
	 */
	public static ActiveXComponent acx_renew = null;
	/**
	 * Built during class initialization, so a construction failure here surfaces as an
	 * initialization error on first use of the class rather than in any single method.
	 */
	private static ActiveXComponent acx = new ActiveXComponent(
			"CaCall.CaAutoObj");

	/**
	 * Object identifier of the certificate extension that the scans read with getExtensionValue
	 * and decode through getString.
	 */
	private static final String EtaxExtId = "1.3.6.1.4.1.18760.1.12.12.1";
	/**
	 * Compared with the text returned for field 7 of a certificate: this value is required when
	 * forSign is true, and KEYUSE_ENCRYPT is required otherwise.
	 */
	private static final String KEYUSE_SIGN = "3";
	private static final String KEYUSE_ENCRYPT = "10";

	
	/**
	 * Returns false only when construction throws; once acx_renew is set, later calls return true
	 * without touching the COM layer.
	 */
	private static boolean newCertRenewalCOM() {
		if (acx_renew == null) {
			try {
				acx_renew = new ActiveXComponent("NewCertRenewalCOM.Renewal");					
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Oper_Success, which is zero, is the only code accepted; any other code, negative ones
	 * included, is thrown with the code attached.
	 */
	private static void mustSuccess(int operResult) {
		if (operResult != Oper_Success) {
			throw new GdctUkeyException(operResult);
		}
	}

	private static Variant var(Object o) {
		return new Variant(o);
	}

	/**
	 * ComFree is sent while acx is still set and its failure is swallowed by comFree; a second
	 * call finds acx null and does nothing.
	 */
	public static void destroyCom() {
		if(acx != null){
			comFree();
			acx.invoke("JavaDestroy");
			acx = null;
		}
	}

	/**
	 * Chooses the purpose argument from the key-usage bits: bit 1 wins and gives 2; otherwise bit
	 * 8 gives 1; with neither bit set, the default is 2. For example, usage 9 gives 2 and usage 8
	 * gives 1. Callers treat a null result as no usable key.
	 */
	private static KeyPair getKeypair(Certificate cert) throws PkiException {
		int purpose = 2;
		if ((cert.getKeyUsage() & 1) != 0) {
			purpose = 2;
		} else if ((cert.getKeyUsage() & 8) != 0) {
			purpose = 1;
		}
		return cert.getKeyPair(1073741824, purpose, null);
	}

	public static int connect(int connectMode, String username, String password,int timeout) {
		// The error code and message out-parameters are filled by the COM call but never read;
		// only the raw result code reaches the caller, and nothing is thrown.
		Variant errorCodeOut = new Variant(0, true);
		Variant errorMsgOut = new Variant("", true);
		Variant operResult = acx.invoke("Connect", var(connectMode), var(username), var(password), 
				var(timeout),errorCodeOut, errorMsgOut);
		return operResult.getInt();
	}

	public static void disconnect() {
		Variant operResult = acx.invoke("Disconnect");
		mustSuccess(operResult.getInt());
	}

	public static ConnectMode getConnectMode() {
		// The initial value only fixes the by-reference Variant as an int; the COM call overwrites
		// it before it is mapped to a ConnectMode.
		Variant connectModeOut = new Variant(ConnectMode_3G, true);
		Variant operResult = acx.invoke("GetConnectMode", connectModeOut);
		mustSuccess(operResult.getInt());
		return ConnectMode.getConnectMode(connectModeOut.getIntRef());
	}

	public static int getRssi() {
		Variant rssiOut = new Variant(1, true);
		Variant operResult = acx.invoke("GetRSSI", rssiOut);
		mustSuccess(operResult.getInt());
		return rssiOut.getIntRef();
	}

	public static int getConnectState() {
		Variant connectStateOut = new Variant(ConnectState_Connected, true);
		Variant operResult = acx.invoke("GetConnectState", connectStateOut);
		mustSuccess(operResult.getInt());
		return connectStateOut.getIntRef();
	}

	public static int mobileConnect() {
		Variant mobileConnectVar = acx.invoke("MobileConnected");
		return mobileConnectVar.getInt();
	}

	public static void writeData(String id, String data) {
		Variant operResult = acx.invoke("WriteData", var(id), var(data));
		mustSuccess(operResult.getInt());
	}

	public static void removeData(String id) {
		Variant operResult = acx.invoke("RemoveData", var(id));
		mustSuccess(operResult.getInt());
	}

	public static String readData(String id) {
		Variant dataOut = new Variant("", true);
		Variant operResult = acx.invoke("ReadData", var(id), dataOut);
		mustSuccess(operResult.getInt());
		return dataOut.getStringRef();
	}

	public static void clearData() {
		Variant operResult = acx.invoke("ClearData");
		mustSuccess(operResult.getInt());
	}

	public static String getAllId() {
		Variant allIdsOut = new Variant("", true);
		Variant operResult = acx.invoke("GetAllID", allIdsOut);
		mustSuccess(operResult.getInt());
		return allIdsOut.getStringRef();
	}

	public static String getDeviceFreeSpace() {
		Variant freeSpaceOut = new Variant("", true);
		Variant operResult = acx.invoke("GetDeviceFreeSpace", freeSpaceOut);
		mustSuccess(operResult.getInt());
		return freeSpaceOut.getStringRef();
	}

	public static void registerCertificate() {
		Variant operResult = acx.invoke("RegisterCertificate");
		mustSuccess(operResult.getInt());
	}

	/**
	 * Issues the same COM call as registerCertificate but returns the code instead of throwing.
	 */
	public static int registerCert() {
		Variant operResult = acx.invoke("RegisterCertificate");
		return operResult.getInt();
	}

	public static void unregisterCertificate() {
		Variant operResult = acx.invoke("UnregisterCertificate");
		mustSuccess(operResult.getInt());
	}

	public static String sign(String signStr) {
		Variant signedStr = new Variant("", true);
		// The error text is discarded, so on failure the exception carries only the numeric code.
		Variant errStr = new Variant("", true);
		Variant operResult = acx.invoke("Sign", var(signStr), var(2),
				signedStr, errStr); // 方法参数应该是2，不能传ENUM值
		mustSuccess(operResult.getInt());
		return signedStr.getStringRef();
	}
	
	public static void freeCert() {
		acx.invoke("freeCert");
	}
	

	public static int changePin(String oldPin, String newPin) {
		Variant retryNumberOut = new Variant(0, true);
		Variant operResult = acx.invoke("ChangePIN", var(oldPin), var(newPin),
				retryNumberOut);

		// Returns ChangePin_Success (100) on success and otherwise the remaining retry count; for
		// example, a wrong old PIN with two tries left returns 2.
		return operResult.getInt() == Oper_Success ? ChangePin_Success : retryNumberOut
				.getIntRef();
	}

	public static String getUkeyTime() {
		Variant ukeyTimeOut = new Variant("", true);
		Variant operResult = acx.invoke("GetUKeyTime", ukeyTimeOut);
		mustSuccess(operResult.getInt());
		return ukeyTimeOut.getStringRef();
	}

	public static void setUkeyTime(String time) {
		Variant operResult = acx.invoke("SetUKeyTime", var(time));
		mustSuccess(operResult.getInt());
	}

	public static UkeyStatus getDeviceStatus() {
		Variant codeOut = new Variant("", true);
		Variant descriptionOut = new Variant("", true);
		Variant operResult = acx.invoke("GetDeviceStatus", codeOut,
				descriptionOut);
		// The status is built from the out-values before the result is checked, but when
		// mustSuccess throws it is dropped.
		UkeyStatus status = new UkeyStatus(codeOut.getStringRef(),
				descriptionOut.getStringRef());
		mustSuccess(operResult.getInt());
		return status;
	}

	public static String getImei() {
		Variant imeiOut = new Variant("", true);
		Variant operResult = acx.invoke("GetIMEI", imeiOut);
		mustSuccess(operResult.getInt());
		return imeiOut.getStringRef();
	}

	public static String getImsi() {
		Variant imsiOut = new Variant("", true);
		Variant operResult = acx.invoke("GetIMSI", imsiOut);
		mustSuccess(operResult.getInt());
		return imsiOut.getStringRef();
	}

	public static String getTaxpayerInformation() {
		Variant infoOut = new Variant("", true);
		Variant operResult = acx.invoke("GetTaxpayerInformation", infoOut);
		mustSuccess(operResult.getInt());
		return infoOut.getStringRef();
	}

	public static CaType getCaType() {
		Variant caTypeOut = new Variant(1, true);
		Variant operResult = acx.invoke("GetCAType", caTypeOut);
		mustSuccess(operResult.getInt());
		return CaType.getCaType(caTypeOut.getIntRef());
	}

	public static String getRandomGene() {
		Variant randomOut = new Variant("", true);
		Variant operResult = acx.invoke("GetRandomGene", var(4), randomOut);
		mustSuccess(operResult.getInt());
		return randomOut.getStringRef();
	}

	public static String getSeal() {
		Variant sealInfoOut = new Variant("", true);
		Variant operResult = acx.invoke("GetSeal", sealInfoOut);
		mustSuccess(operResult.getInt());
		return sealInfoOut.getStringRef();
	}

	public static int updateSeal(String url) {
		Variant sealInfoOut = new Variant("", true);
		Variant operResult = acx.invoke("UpdateSeal", var(url), sealInfoOut);
		// The seal information is only printed to standard output; the caller gets the raw code
		// and no exception.
		println(sealInfoOut.getStringRef());
		return operResult.getInt();
	}

	public static int checkUKeyExists() {
		Variant operResult = acx.invoke("CheckUKeyExists");
		return operResult.getInt();
	}

	public static String getSystemPath() {
        Variant operResult = acx.invoke("GetSystemPath");

		return operResult.getString();
	}

	public static int sendSMS(String phone, String content) {
		Variant operResult = acx
				.invoke("SMS_Send", var(phone), var(content));

		// Because mustSuccess throws on anything else, this return is always zero, as it is in
		// uKeyConnected, writeSeal, removeSeal and setSN.
		mustSuccess(operResult.getInt());
		return operResult.getInt();
	}

	public static String queryAllSms()
	{

		Variant smsJson = new Variant("",true);
		Variant operResult = acx
				.invoke("QueryAllSms", smsJson);

		mustSuccess(operResult.getInt());
		return smsJson.getStringRef();
	}

	public static int checkUIMExists() {
		Variant operResult = acx.invoke("CheckUimExists");
		return operResult.getInt();
	}

	public static int uKeyConnected() {
		Variant operResult = acx.invoke("UKeyConnected");
		mustSuccess(operResult.getInt());
		return operResult.getInt();
	}

	public static String getUKeySerialNo() {
		Variant serialNo = new Variant("", true);
		Variant operResult = acx.invoke("GetUKeySerialNo", serialNo);
		mustSuccess(operResult.getInt());
		return serialNo.getStringRef();
	}

	public static int writeSeal(String seal) {
		// Any existing seal is removed first and the removal result is ignored, so a missing seal
		// does not stop the write.
		acx.invoke("RemoveSeal");
		Variant operResult = acx.invoke("WriteSeal", seal);
		mustSuccess(operResult.getInt());
		return operResult.getInt();
	}

	public static int removeSeal() {
		Variant operResult = acx.invoke("RemoveSeal");
		mustSuccess(operResult.getInt());
		return operResult.getInt();
	}

	public static int setSN(String sn) {
		Variant operResult = acx.invoke("SetSN", sn);
		mustSuccess(operResult.getInt());
		return operResult.getInt();
	}
	
	public static void setCustomPIN(String pin) {
		// The result is ignored, so a rejected PIN is not reported.
		acx.invoke("SetCustomPIN", pin);
	}

	public static int getAllKeyCount(){
		Variant count = new Variant(0,true);
		Variant operResult = acx.invoke("GetAllKeyCount",count);
		mustSuccess(operResult.getInt());
		return count.getIntRef();
	}

	public static String getAllKeySn(){
		Variant sn = new Variant("",true);
		Variant operResult = acx.invoke("GetAllKeySn",sn);
		mustSuccess(operResult.getInt());
		return sn.getStringRef();
	}

	public static String getAllKeyNsrinfo(){
		Variant nsrinfo = new Variant("",true);
		Variant operResult = acx.invoke("GetAllKeyNsrinfo",nsrinfo);
		mustSuccess(operResult.getInt());
		return nsrinfo.getStringRef();
	}

	/**
	 * Swallows every exception so that destroyCom can always go on to JavaDestroy.
	 */
	public static void comFree()
	{
		try {
			acx.invoke("ComFree");
		} catch (Exception e) {
		}

	}

	public static int checkPin(String pin)
	{
		// Returns -1 when the renewal object cannot be created; otherwise it returns the COM
		// result code unchecked, as do the other renewal wrappers.
		if (newCertRenewalCOM() == false) return -1;
		Variant operResult = acx_renew.invoke("CheckPin", var(pin));
		return operResult.getInt();
	}

	public static int checkCertValidDate(String addr, String sn)
	{
		if (newCertRenewalCOM() == false) return -1;
		Variant operResult = acx_renew.invoke("CheckCertValidDate", var(addr), var(sn));
		return operResult.getInt();
	}

	public static int certRenewal(String addr, String pin, String sn)
	{
		if (newCertRenewalCOM() == false) return -1;
		Variant operResult = acx_renew.invoke("CertRenewal", var(addr), var(pin), var(sn));

		return operResult.getInt();
	}

	public static int GetCertValidDate(String addr, String sn, Integer type, Date begindate, Date enddate)
	{
		if (newCertRenewalCOM() == false) return -1;
		// Both Date arguments are out-parameters: their contents are overwritten through setTime,
		// even when the result code reports failure, so they must be non-null mutable instances.
		Variant begindateOut = new Variant(begindate, true);
		Variant enddateOut = new Variant(enddate, true);
		Variant operResult = acx_renew.invoke("GetCertValidDate", var(addr), var(sn), var(type), begindateOut, enddateOut);
		begindate.setTime(begindateOut.getJavaDate().getTime());
		enddate.setTime(enddateOut.getJavaDate().getTime());

		return operResult.getInt();
	}

	public static int NewcertRenewal(String addr, String pin, String sn, Integer type)
	{
		if (newCertRenewalCOM() == false) return -1;
		Variant operResult = acx_renew.invoke("NewCertRenewal", var(addr), var(pin), var(sn), var(type));

		return operResult.getInt();
	}

	public static int FindFsKeyVIDPID()
	{
		Variant operResult = acx.invoke("FindFsKeyVIDPID");
		return operResult.getInt();
	}

	private static void println(Object msg) {
		System.out.println(msg);
	}

	 /**
	  * Reads the second byte of a DER element, its length byte, bit by bit. With bit 7 clear
	  * (short form), the header is 2 bytes. With bit 7 set (long form), the low seven bits count
	  * the extra length bytes: 0x05 gives 2 and 0x82 gives 2 + 2 = 4. The array needs at least two
	  * bytes.
	  */
	 private static int getHeaderLength(byte[] b) {
		int[] bits = new int[8];
		for (int z = 0; z < 8; z++) {
			char bit = 1;
			bit <<= z;
			bit &= b[1];
			bit >>= z;
			bits[z] = bit;
		}
		int headerLength = 2;
		if (bits[7] == 1) {
			headerLength = headerLength + bits[0] + bits[1]*2 + bits[2]*4 + bits[3]*8  + bits[4]*16 + bits[5]*32 + bits[6]*64;
		}
		return headerLength;

	 }
	
	 /**
	  * getExtensionValue returns the extension wrapped in an OCTET STRING, so two headers are
	  * stripped: first the outer wrapper, then the header of the inner string. After each header
	  * everything up to the end of the array is kept, and the encoded length is never compared
	  * with it. An empty inner value makes inner[0] throw.
	  */
	 private static String getString(byte[] b) {
		int headerLength = getHeaderLength(b);
		byte[] inner = new byte[b.length - headerLength];
		for (int j = 0; j < b.length - headerLength; j++) {
			inner[j] = b[j + headerLength];
		}
		String charSet = "";
		// The charset is chosen from the inner tag byte alone: the OCTET STRING tag 0x04 selects
		// GBK, and every other tag selects UTF-8.
		if(inner[0]==0x04){
			charSet = "GBK";
		}else{
			charSet = "UTF-8";
		}		
		
		int innerHeaderLength = getHeaderLength(inner);
		byte[] content = new byte[inner.length - innerHeaderLength];
		for (int j = 0; j < inner.length - innerHeaderLength; j++) {
			content[j] = inner[j + innerHeaderLength];
		}

		
		try {
			return new String(content, charSet);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	 }

	//读取有效的电子税务局证书
	public static List<Certificate> getX509Certificate(boolean forSign){
		// Collects certificates that pass, in order: an issuer-name filter, a strict validity
		// window, the key use requested by forSign, an e-tax marker found either in issuer field 3
		// or in the extension, a CATYPE entry in the taxpayer information, and a non-null key
		// pair. The store is closed in finally on every path after it opens.
		List<Certificate> certs = new ArrayList<Certificate>();
		
		CertStore oCertStore = null;
		
		//读取转换后的纳税人信息
		String taxpayerInfo;
		try {
			oCertStore =new CertStore(0, "my"); //打开个人证书库
		}
		catch (Exception e) {
			throw toRuntimeException(e);
		}

		//解决中文字符解析问题
		try{
			// Any failure reading the taxpayer information, including the GdctUkeyException from
			// mustSuccess, leaves it empty instead of ending the scan.
			taxpayerInfo = getTaxpayerInformation();
			try{
				taxpayerInfo = UnicodetoUTF8.unicodeToUtf8(taxpayerInfo);
			}catch (Exception e){
				//转换失败时保留原值
			}
		}catch (Exception e){
			taxpayerInfo = "";
		}
		
		try {
			int count = oCertStore.getCertificateCount();

			println("cert count:" + count);
			
			for (int i = 0; i < count; i++) {
				Certificate oCert = oCertStore.getCertificate(i);
				String issurCN = "";
				// The issuer common name is used, falling back to the organization when it is null
				// or empty; any exception while reading it skips this certificate.
				try {
					issurCN = oCert.getIssuerCN();
					if(issurCN ==null || issurCN.isEmpty())
					{
						issurCN = oCert.getIssuerO();
					}
					println("issurCN:" + issurCN);
					
				}catch(Exception e){
					continue;
				}

				try {
					// Only issuers whose name contains one of the two marker strings go on to the
					// remaining checks.
					if (issurCN==null || (issurCN.indexOf("GDCA")==-1 && issurCN.indexOf("NETCA")==-1)) {
						continue;
					}
				}catch(Exception e){
					continue;
				}
				
				
				String CN = NETCAPKI.getX509CertificateInfo(oCert, 11);
				String CNUtf8 = CN;
				
				try{
					CNUtf8 = UnicodetoUTF8.unicodeToUtf8(CN);
				}catch (Exception e){
					CNUtf8 = CN;
				}				

				println(i);
				println(oCert.getSubjectCN());
				try {
					Date oDateEnd = oCert.getValidityEnd();
					Date oDateBegin = oCert.getValidityStart();
					Date oDateNow = new Date();
					// Both comparisons are strict, so a certificate is excluded at exactly its
					// start or end instant.
					if (oDateNow.compareTo(oDateBegin) > 0
							&& oDateNow.compareTo(oDateEnd) < 0) {
						String theKeyUse = NETCAPKI
								.getX509CertificateInfo(oCert,7);
						// && binds tighter than ||, so this reads as (forSign and signing use) or
						// (not forSign and encryption use).
						if (forSign && KEYUSE_SIGN.equals(theKeyUse)
								|| !forSign && KEYUSE_ENCRYPT.equals(theKeyUse)) {
							String issuerDN =NETCAPKI.getX509CertificateInfo(oCert, 3);
							println("a3:" + issuerDN);
							// There are two routes to acceptance. TYST-ETAX in field 3 requires
							// "CATYPE":"2" in the taxpayer information. Otherwise the extension
							// must equal TYST-ETAX, ignoring case, and "CATYPE":"1" is required.
							// If the taxpayer information could not be read, taxpayerInfo is empty,
							// indexOf never matches, and no certificate is returned.
							if (issuerDN.indexOf("TYST-ETAX") == -1) {
								//颁发者中没有标识时，查看证书扩展项
								X509Certificate oSunCert = oCert
										.toX509Certificate();
								byte[] bValue = oSunCert
										.getExtensionValue(EtaxExtId);
								if (bValue != null) {
									String sValue = getString(bValue);

									println(sValue);

									if ("TYST-ETAX".equalsIgnoreCase(sValue)) {
										String sCertType = NETCAPKI.getX509CertificateInfo(oCert, 4);

										sCertType = "\"CATYPE\":\""+1+"\"";

										// Because of short-circuiting, the key pair is looked up
										// only after the CATYPE text matches; a PkiException from
										// that lookup escapes to the catch below and ends the
										// whole scan.
										if (taxpayerInfo.indexOf(sCertType) != -1  && getKeypair(oCert) != null) {
											certs.add(oCert);
										}
									}
								}
							} else {									
								String sCertType = NETCAPKI.getX509CertificateInfo(oCert, 4);

								 sCertType = "\"CATYPE\":\""+2+"\"";

								if (taxpayerInfo.indexOf(sCertType) != -1  && getKeypair(oCert) != null) {
									certs.add(oCert);
								}
								 
							}
						}
						
					}
				} catch (Exception e) {
					// Any failure in one certificate's checks is printed and rethrown, and the
					// outer catch wraps it again, so the caller receives a RuntimeException whose
					// cause is another RuntimeException.
					println(e.getMessage());
					throw toRuntimeException(e);
				}

			}
			
			
						
			
		} catch (Exception e) {
			throw toRuntimeException(e);
		} finally {
			if (oCertStore != null) {
				oCertStore.close();
			}
		}
		println("有效证书个数:" + certs.size());
		return certs;		
	}
	

	//读取国税证书
	private static List<Certificate> getX509CertificateGS(boolean forSign){
		// A narrower version of the e-tax scan: only issuers containing the second marker string
		// are kept, the issuer field 3 route is skipped, and the extension must be present and
		// contain "guoshui" before "CATYPE":"1" is required in the taxpayer information.
		List<Certificate> certs = new ArrayList<Certificate>();

		CertStore oCertStore = null;

		//读取转换后的纳税人信息
		String taxpayerInfo;

		try {
			oCertStore =new CertStore(0, "my"); //打开个人证书库

		}catch (Exception e) {
			throw toRuntimeException(e);
		}

		//解决中文字符解析问题
		try{
			taxpayerInfo = getTaxpayerInformation();
			try{
				taxpayerInfo = UnicodetoUTF8.unicodeToUtf8(taxpayerInfo);
			}catch (Exception e){
				//转换失败时保留原值
			}
		}catch (Exception e){
			taxpayerInfo = "";
		}

		try {
			int count = oCertStore.getCertificateCount();

			println("cert count:" + count);

			for (int i = 0; i < count; i++) {
				Certificate oCert = oCertStore.getCertificate(i);
				String issurCN = "";
				try {
					issurCN = oCert.getIssuerCN();
					if(issurCN ==null || issurCN.isEmpty())
					{
						issurCN = oCert.getIssuerO();
					}
					println("issurCN:" + issurCN);

				}catch(Exception e){
					continue;
				}

				try {
					if (issurCN==null || (issurCN.indexOf("NETCA")==-1)) {
						continue;
					}
				}catch(Exception e){
					continue;
				}


				String CN = NETCAPKI.getX509CertificateInfo(oCert, 11);
				String CNUtf8 = CN;

				try{
					CNUtf8 = UnicodetoUTF8.unicodeToUtf8(CN);
				}catch (Exception e){
					CNUtf8 = CN;
				}

				println(i);
				println(oCert.getSubjectCN());
				try {

					Date oDateEnd = oCert.getValidityEnd();
					Date oDateBegin = oCert.getValidityStart();
					Date oDateNow = new Date();

					if (oDateNow.compareTo(oDateBegin) > 0
							&& oDateNow.compareTo(oDateEnd) < 0) {
						String theKeyUse = NETCAPKI
								.getX509CertificateInfo(oCert,7);
						if (forSign && KEYUSE_SIGN.equals(theKeyUse)
								|| !forSign && KEYUSE_ENCRYPT.equals(theKeyUse)) {

							X509Certificate oSunCert = oCert
									.toX509Certificate();
							byte[] bValue = oSunCert
									.getExtensionValue(EtaxExtId);
							if (bValue != null) {
								String sValue = getString(bValue);

								println(sValue);

								// The test is a case-sensitive substring match, unlike the
								// case-insensitive equality used in getX509Certificate.
								if (sValue.indexOf("guoshui")!=-1) {
									String sCertType = NETCAPKI.getX509CertificateInfo(oCert, 4);

									//国税"CATYPE":"1"
									sCertType = "\"CATYPE\":\""+1+"\"";

									if (taxpayerInfo.indexOf(sCertType) != -1  && getKeypair(oCert) != null) {
										certs.add(oCert);
									}
								}
							}

						}
					}  
				} catch (Exception e) {
					println(e.getMessage());
					throw toRuntimeException(e);
				}

			}


		} catch (Exception e) {
			throw toRuntimeException(e);
		} finally {
			if (oCertStore != null) {
				oCertStore.close();
			}
		}
		println("有效证书个数:" + certs.size());
		return certs;
	}

	//gdsFlag = 1 电子税务局证书
	//gdsFlag = 2 非电子税务局证书
	//gdsFlag = 3 所有证书
	public static List<Certificate> getX509Certificate(boolean forSign, int gdsFlag){
		// Flag 1 delegates to the e-tax scan, flags 2 and 3 scan the store here without any
		// taxpayer-information check, and any other value returns null, so callers must check for
		// null.
		if(gdsFlag == 1)
		{
			return getX509Certificate(forSign);
		}
		else if(gdsFlag == 2 || gdsFlag == 3)
		{
			List<Certificate> certs = new ArrayList<Certificate>();
			
			CertStore oCertStore = null; 
			try {
				oCertStore =new CertStore(0, "my"); //打开个人证书库
			}catch (Exception e) {
				throw toRuntimeException(e);
			}
			
			try {
				int count = oCertStore.getCertificateCount();

				println("cert count:" + count);
				
				for (int i = 0; i < count; i++) {
					Certificate oCert = null;
					String issurCN = "";
					try {
						// Unlike the other scans, fetching the certificate is inside the try, so a
						// store read error skips that entry instead of aborting.
						oCert = oCertStore.getCertificate(i);						
						issurCN = oCert.getIssuerCN();
						if(issurCN ==null || issurCN.isEmpty())
						{
							issurCN = oCert.getIssuerO();
						}
						println("issurCN:" + issurCN);
						
					}catch(Exception e){
						continue;
					}

					try {
						if (issurCN==null || (issurCN.indexOf("GDCA")==-1 && issurCN.indexOf("NETCA")==-1)) {
							continue;
						}
					}catch(Exception e){
						continue;
					}
					
					
					String CN = NETCAPKI.getX509CertificateInfo(oCert, 11);
					// Keeps only certificates whose field 11 text encodes to more bytes than it
					// has characters in the default charset, which means names containing
					// non-ASCII characters when ASCII encodes to one byte; for example, "ABC"
					// gives 3 bytes for 3 characters and is skipped.
					if(CN.getBytes().length != CN.length()){
						String CNUtf8 = CN;
						
						try{
							CNUtf8 = UnicodetoUTF8.unicodeToUtf8(CN);
						}catch (Exception e){
							CNUtf8 = CN;
						}				

						println(i);
						println(oCert.getSubjectCN());
						try {
							Date oDateEnd = oCert.getValidityEnd();
							Date oDateBegin = oCert.getValidityStart();
							Date oDateNow = new Date();
							if (oDateNow.compareTo(oDateBegin) > 0
									&& oDateNow.compareTo(oDateEnd) < 0) {
								String theKeyUse = NETCAPKI.getX509CertificateInfo(oCert,7);
								if (forSign && KEYUSE_SIGN.equals(theKeyUse)
										|| !forSign && KEYUSE_ENCRYPT.equals(theKeyUse)) {
									String issuerDN =NETCAPKI.getX509CertificateInfo(oCert, 3);
									println("a3:" + issuerDN);
									// Flag 2 keeps non-e-tax certificates. For issuers with the
									// first marker, issuer field 3 must lack TYST-ETAX. For
									// issuers with only the second marker, the extension must be
									// absent or decode to something other than TYST-ETAX. An
									// issuer containing both markers takes the first branch.
									if(gdsFlag == 2){
										if (issurCN.indexOf("GDCA") != -1) {
											if (issuerDN.indexOf("TYST-ETAX") == -1) {
												if(getKeypair(oCert) != null){
													certs.add(oCert);
												}
											}
										} else if (issurCN.indexOf("NETCA") != -1) {
											X509Certificate oSunCert = oCert.toX509Certificate();
											byte[] bValue = oSunCert.getExtensionValue(EtaxExtId);
											if (bValue == null) {
												if(getKeypair(oCert) != null){
													certs.add(oCert);
												}
											} else {
												String sValue = getString(bValue);
												if (!"TYST-ETAX".equalsIgnoreCase(sValue)) {
													if(getKeypair(oCert) != null){
														certs.add(oCert);
													}
												}
											}
										}										
									}else{
										// Flag 3 accepts every certificate that got past the name,
										// validity and key-use checks, provided a key pair is
										// found.
										if(getKeypair(oCert) != null){
											certs.add(oCert);
										}
									}
									
								}
								
							}
						} catch (Exception e) {
							println(e.getMessage());
							throw toRuntimeException(e);
						}
					}
				}
				
				
							
				
			} catch (Exception e) {
				throw toRuntimeException(e);
			} finally {
				if (oCertStore != null) {
					oCertStore.close();
				}
			}
			println("有效证书个数:" + certs.size());
			return certs;	
		}else{
			return null;
		}

	}
	
	
    /**
     * Lets checked exceptions such as PkiException leave methods that declare no throws clause,
     * with the original kept as the cause.
     */
    private static RuntimeException toRuntimeException(Exception e) {
        return new RuntimeException(e);
    }
}
