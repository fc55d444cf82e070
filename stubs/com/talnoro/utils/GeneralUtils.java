// Stand-in for the host's general helpers.
package com.talnoro.utils;

public final class GeneralUtils {
	private GeneralUtils() {
	}

	/** Two upper-case hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF". */
	public static String convertBytesToHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			builder.append(String.format("%02X", b & 0xFF)); //$NON-NLS-1$
		}
		return builder.toString();
	}
}
