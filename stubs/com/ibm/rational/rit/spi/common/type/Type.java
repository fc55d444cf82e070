// Stand-in for the host's schema model: the type of a field, simple or complex.
package com.ibm.rational.rit.spi.common.type;

public interface Type {
	boolean isComplex();

	/** This type as a complex type, or null for a simple type. */
	ComplexType asComplexType();
}
