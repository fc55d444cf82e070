// Stand-in for the DFDL processor's trace listener API: told where in the data a parse reported a diagnostic.
package com.ibm.dfdl.processor;

public interface IDFDLUserTraceListener {
	void trace(String message);
}
