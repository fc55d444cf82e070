// Stand-in for the host's string helpers.
package com.talnoro.utils;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmptyOrNull(String value) {
		return value == null || value.isEmpty();
	}
}
