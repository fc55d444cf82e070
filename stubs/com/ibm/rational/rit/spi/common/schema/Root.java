// Stand-in for the host's schema model: a root (message) of a schema, the field that a message tree starts from.
package com.ibm.rational.rit.spi.common.schema;

import com.ibm.rational.rit.spi.common.type.ComplexType;
import com.ibm.rational.rit.spi.common.type.Field;

public class Root extends Field {
	private final Schema m_schema;

	public Root(Schema schema, String namespace, String name, ComplexType type) {
		super(namespace, name, type, null);
		m_schema = schema;
	}

	public Schema getSchema() {
		return m_schema;
	}
}
