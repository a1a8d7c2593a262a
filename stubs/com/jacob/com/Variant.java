/*
 * Stand-in (stubs/) for JACOB's Variant: a value with a by-reference flag. A component writes its
 * results back into the by-reference Variants it is given.
 */
package com.jacob.com;

import java.util.Date;

public class Variant {
	private Object value;
	private final boolean byRef;

	public Variant(Object value) {
		this(value, false);
	}

	public Variant(Object value, boolean byRef) {
		this.value = value;
		this.byRef = byRef;
	}

	public int getInt() {
		return ((Number) value).intValue();
	}

	public String getString() {
		return (String) value;
	}

	public Date getJavaDate() {
		return (Date) value;
	}

	public int getIntRef() {
		return ((Number) ref()).intValue();
	}

	public String getStringRef() {
		return (String) ref();
	}

	public void putIntRef(int value) {
		ref();
		this.value = value;
	}

	public void putStringRef(String value) {
		ref();
		this.value = value;
	}

	public void putDateRef(Date value) {
		ref();
		this.value = value;
	}

	private Object ref() {
		if (!byRef) {
			throw new IllegalStateException("Not a by-reference Variant");
		}
		return value;
	}
}
