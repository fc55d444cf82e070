// Stand-in for the host's context of an expand: where a formatter reports to.
package com.ibm.rational.rit.spi.content.expand;

import com.ibm.rational.rit.spi.common.util.Log;
import com.ibm.rational.rit.spi.common.util.UserFeedback;

public interface ExpandContext {
	UserFeedback getUserFeedback();

	Log getLog();
}
