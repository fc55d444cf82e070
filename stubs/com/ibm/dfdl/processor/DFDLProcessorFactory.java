// Stand-in for the DFDL processor's factory of parsers and serializers; both hand the work to Apache Daffodil.
package com.ibm.dfdl.processor;

public class DFDLProcessorFactory {
	public IDFDLParser createParser() {
		return new DaffodilParser();
	}

	public IDFDLSerializer createSerializer() {
		return new DaffodilSerializer();
	}
}
