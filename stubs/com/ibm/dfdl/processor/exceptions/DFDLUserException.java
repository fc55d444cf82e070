// Stand-in for the DFDL processor's exception that a handler throws to stop a parse or a serialisation.
package com.ibm.dfdl.processor.exceptions;

public class DFDLUserException extends DFDLException {
	private static final long serialVersionUID = 1L;

	public DFDLUserException(String message) {
		super(message);
	}
}
