// Stand-in for the host's schema builder API: one field.
package com.ibm.rational.rit.spi.schema;

public interface FieldBuilder {
	void minOccurs(int min);

	void maxOccurs(int max);

	void defaultValue(String value);
}
