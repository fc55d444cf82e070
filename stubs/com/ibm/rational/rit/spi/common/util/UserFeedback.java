// Stand-in for the host's user feedback API: messages shown to the user.
package com.ibm.rational.rit.spi.common.util;

public interface UserFeedback {
	enum Level {
		INFO, WARNING, ERROR
	}

	void addInfo(String msg);

	void addWarning(String msg);

	void addError(String msg, Throwable e);

	void addFeedback(Level level, String msg, Throwable e);
}
