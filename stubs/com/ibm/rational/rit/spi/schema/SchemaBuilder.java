// Stand-in for the host's schema builder API that a schema provider fills.
package com.ibm.rational.rit.spi.schema;

public interface SchemaBuilder {
	ComplexTypeBuilder addComplexType(String namespace, String name);

	void setProperty(String key, String value);
}
