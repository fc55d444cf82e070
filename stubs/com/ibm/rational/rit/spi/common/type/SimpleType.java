// Stand-in for the host's schema model: a simple (value) type, named after its Java type.
package com.ibm.rational.rit.spi.common.type;

public class SimpleType implements TypeReference {
	private final String m_name;

	public SimpleType(String name) {
		m_name = name;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public boolean isComplex() {
		return false;
	}

	@Override
	public ComplexType asComplexType() {
		return null;
	}
}
