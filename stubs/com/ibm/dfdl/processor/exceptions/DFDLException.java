// Stand-in for the DFDL processor's base exception.
package com.ibm.dfdl.processor.exceptions;

public class DFDLException extends Exception {
	private static final long serialVersionUID = 1L;

	public DFDLException(String message) {
		super(message);
	}
}
