package com.mimeren.etax.ukey;

/**
 * Thrown when a component call of GdctUkey fails. Keeps the component's result code.
 */
public class GdctUkeyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int operResult;

	public GdctUkeyException(int operResult) {
		super("UKey operation failed with code " + operResult);
		this.operResult = operResult;
	}

	public int getOperResult() {
		return operResult;
	}
}
