// Stand-in for the DFDL processor's byte order mark type.
package com.ibm.dfdl.processor.types;

public enum DFDLBOMType {
	UNDEFINED
}
