// Stand-in for the DFDL processor's error handler API: where a compile, parse or unparse reports its diagnostics.
package com.ibm.dfdl.processor;

import com.ibm.dfdl.processor.exceptions.DFDLUserException;

public interface IDFDLErrorHandler {
	void warning(IDFDLDiagnostic diag) throws DFDLUserException;

	void processingError(IDFDLDiagnostic diag) throws DFDLUserException;

	void schemaDefinitionError(IDFDLDiagnostic diag) throws DFDLUserException;
}
