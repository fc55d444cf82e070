// Stand-in for the host's schema builder API: a choice among fields.
package com.ibm.rational.rit.spi.schema;

import com.ibm.rational.rit.spi.common.type.TypeReference;

public interface FieldChoiceBuilder {
	FieldBuilder addField(String namespace, String name, TypeReference type);

	void minOccurs(int min);

	void maxOccurs(int max);
}
