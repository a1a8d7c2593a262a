package com.mimeren.etax.ukey;

/**
 * The CA that issued the taxpayer's certificates, as "CATYPE" names it in the taxpayer
 * information: 1 for NETCA (marked by the e-tax extension), 2 for GDCA (TYST-ETAX in the issuer).
 */
public enum CaType {
	NETCA(1), GDCA(2);

	private final int value;

	private CaType(int value) {
		this.value = value;
	}

	/**
	 * Returns null for a value that names no CA.
	 */
	public static CaType getCaType(int value) {
		for (CaType caType : values()) {
			if (caType.value == value) {
				return caType;
			}
		}
		return null;
	}
}
