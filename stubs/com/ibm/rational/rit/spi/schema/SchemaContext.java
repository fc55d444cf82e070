// Stand-in for the host's context of a schema build: where a provider reports to.
package com.ibm.rational.rit.spi.schema;

import com.ibm.rational.rit.spi.common.util.Log;
import com.ibm.rational.rit.spi.common.util.UserFeedback;

public interface SchemaContext {
	UserFeedback getUserFeedback();

	Log getLog();
}
