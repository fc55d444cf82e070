// Stand-in for the host's plug-in log API.
package com.ibm.rational.rit.spi.common.util;

public interface Log {
	void logDebug(String msg, Object... params);

	void logInformation(String msg, Object... params);

	void logWarning(String msg, Object... params);

	void logError(String msg, Object... params);

	void logError(Throwable t, String msg, Object... params);
}
