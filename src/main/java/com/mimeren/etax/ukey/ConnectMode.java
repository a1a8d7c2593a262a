package com.mimeren.etax.ukey;

/**
 * The modes of the key's mobile link, by the values of GdctUkey.ConnectMode_3G, _1X and _ADSL.
 */
public enum ConnectMode {
	MODE_3G(GdctUkey.ConnectMode_3G), MODE_1X(GdctUkey.ConnectMode_1X), MODE_ADSL(GdctUkey.ConnectMode_ADSL);

	private final int value;

	private ConnectMode(int value) {
		this.value = value;
	}

	/**
	 * Returns null for a value that names no mode.
	 */
	public static ConnectMode getConnectMode(int value) {
		for (ConnectMode mode : values()) {
			if (mode.value == value) {
				return mode;
			}
		}
		return null;
	}
}
