package com.meldaria.util;

/**
 * Loads classes through the current thread's context class loader.
 */
public class ClasspathUtils {
	public static Class getClassFromContextClassLoader(String className) throws ClassNotFoundException {
		return Thread.currentThread().getContextClassLoader().loadClass(className);
	}
}
