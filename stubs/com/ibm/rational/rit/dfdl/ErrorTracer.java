// Stand-in for the host's DFDL trace listener: keeps the last trace message so that error details can name where the data went wrong.
package com.ibm.rational.rit.dfdl;

import com.ibm.dfdl.processor.IDFDLUserTraceListener;

public class ErrorTracer implements IDFDLUserTraceListener {
	private String m_lastTrace;

	@Override
	public void trace(String message) {
		m_lastTrace = message;
	}

	public String getLastTrace() {
		return m_lastTrace;
	}
}
