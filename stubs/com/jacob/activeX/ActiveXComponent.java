/*
 * Stand-in (stubs/) for JACOB's ActiveXComponent. JACOB bridges into Windows COM, and the key's
 * components exist only with its Windows drivers; here the component is the stand-in Java class
 * that has the ProgID's name, and invoke calls its method of the given name.
 */
package com.jacob.activeX;

import com.jacob.com.Variant;

import java.lang.reflect.InvocationTargetException;

public class ActiveXComponent {
	private final Object component;

	public ActiveXComponent(String progId) {
		try {
			component = Class.forName(progId).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Can't create the component " + progId, e);
		}
	}

	public Variant invoke(String name, Variant... args) {
		try {
			return new Variant(component.getClass().getMethod(name, Variant[].class).invoke(component, (Object) args));
		} catch (InvocationTargetException e) {
			throw new RuntimeException(name + " failed", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("The component has no method " + name, e);
		}
	}

	public Variant invoke(String name, String arg) {
		return invoke(name, new Variant(arg));
	}
}
