// Stand-in for the DFDL processor's diagnostic API: one error or warning of a compile, parse or unparse.
package com.ibm.dfdl.processor;

public interface IDFDLDiagnostic {
	/** A short code for the kind of diagnostic; never null. */
	String getCode();

	String getMessage();
}
