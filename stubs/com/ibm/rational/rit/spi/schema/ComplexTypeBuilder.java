// Stand-in for the host's schema builder API: one complex type, also usable as the type of a field.
package com.ibm.rational.rit.spi.schema;

import com.ibm.rational.rit.spi.common.type.TypeReference;

public interface ComplexTypeBuilder extends TypeReference {
	void makeRoot();

	FieldBuilder addField(String namespace, String name, TypeReference type);

	FieldChoiceBuilder addChoice();
}
