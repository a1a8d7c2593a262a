package com.mimeren.etax.ukey;

/**
 * The device status that the key reports: a code and its description.
 */
public class UkeyStatus {
	private final String code;
	private final String description;

	public UkeyStatus(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
