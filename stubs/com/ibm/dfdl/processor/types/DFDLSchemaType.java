// Stand-in for the DFDL processor's simple type descriptor: names the XML Schema type of a parsed value.
package com.ibm.dfdl.processor.types;

public class DFDLSchemaType {
	private final String m_name;

	public DFDLSchemaType(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}
}
