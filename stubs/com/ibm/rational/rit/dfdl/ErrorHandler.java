// Stand-in for the host's shared DFDL error handler: reports diagnostics to the user and the log.
package com.ibm.rational.rit.dfdl;

import com.ibm.dfdl.processor.IDFDLDiagnostic;
import com.ibm.dfdl.processor.IDFDLErrorHandler;
import com.ibm.dfdl.processor.exceptions.DFDLUserException;
import com.ibm.rational.rit.spi.common.util.Log;
import com.ibm.rational.rit.spi.common.util.UserFeedback;

public class ErrorHandler implements IDFDLErrorHandler {
	private final UserFeedback m_userFeedback;
	private final Log m_log;
	private ErrorTracer m_errorTracer;
	private boolean m_schemaErrors;

	public ErrorHandler(UserFeedback userFeedback, Log log) {
		m_userFeedback = userFeedback;
		m_log = log;
	}

	protected boolean isIgnored(IDFDLDiagnostic diag) {
		return false;
	}

	public String getErrorDetails(IDFDLDiagnostic diag) {
		String trace = m_errorTracer == null ? null : m_errorTracer.getLastTrace();
		return trace == null ? diag.getMessage() : diag.getMessage() + "\n" + trace;
	}

	public void warn(String message) {
		if (m_userFeedback != null) {
			m_userFeedback.addWarning(message);
		}
		if (m_log != null) {
			m_log.logWarning(message);
		}
	}

	public void error(String message) {
		if (m_userFeedback != null) {
			m_userFeedback.addError(message, null);
		}
		if (m_log != null) {
			m_log.logError(message);
		}
	}

	public boolean hasSchemaErrors() {
		return m_schemaErrors;
	}

	public void setErrorTracer(ErrorTracer errorTracer) {
		m_errorTracer = errorTracer;
	}

	@Override
	public void warning(IDFDLDiagnostic diag) throws DFDLUserException {
		if (!isIgnored(diag)) {
			warn(getErrorDetails(diag));
		}
	}

	@Override
	public void processingError(IDFDLDiagnostic diag) throws DFDLUserException {
		if (!isIgnored(diag)) {
			String details = getErrorDetails(diag);
			error(details);
			throw new DFDLUserException(details);
		}
	}

	@Override
	public void schemaDefinitionError(IDFDLDiagnostic diag) throws DFDLUserException {
		if (!isIgnored(diag)) {
			m_schemaErrors = true;
			error(getErrorDetails(diag));
		}
	}
}
