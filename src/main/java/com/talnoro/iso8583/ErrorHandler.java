/*
 * Narrows the library DFDL error handler so that diagnostics whose code matches one of three
 * listed codes, ignoring case, are treated as ignored. CollapseErrorHandler inherits this filter.
 */
package com.talnoro.iso8583;

import com.ibm.dfdl.processor.IDFDLDiagnostic;
import com.ibm.rational.rit.spi.common.util.Log;
import com.ibm.rational.rit.spi.common.util.UserFeedback;

public class ErrorHandler extends com.ibm.rational.rit.dfdl.ErrorHandler {

	public ErrorHandler(final UserFeedback userFeedback, final Log log) {
		super(userFeedback, log);
	}

	@Override
	protected boolean isIgnored(final IDFDLDiagnostic diag) {
		// diagnostics with these codes are ignored
		final String code = diag.getCode();
		// getCode must not return null here, since equalsIgnoreCase is called on its result.
		if (code.equalsIgnoreCase("CTDP3000E") || //$NON-NLS-1$
			code.equalsIgnoreCase("CTDP3002E") || //$NON-NLS-1$
			code.equalsIgnoreCase("CTDP3085E")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

}
