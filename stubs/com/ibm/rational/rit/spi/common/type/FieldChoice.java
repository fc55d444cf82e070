// Stand-in for the host's schema model: a choice among fields of a complex type, with its occurrence.
package com.ibm.rational.rit.spi.common.type;

import com.ibm.rational.rit.spi.schema.FieldBuilder;
import com.ibm.rational.rit.spi.schema.FieldChoiceBuilder;

public class FieldChoice implements FieldChoiceBuilder {
	private final ComplexType m_owner;
	private int m_minOccurs = 1;
	private int m_maxOccurs = 1;

	FieldChoice(ComplexType owner) {
		m_owner = owner;
	}

	@Override
	public FieldBuilder addField(String namespace, String name, TypeReference type) {
		return m_owner.addField(namespace, name, type, this);
	}

	public int getMinOccurs() {
		return m_minOccurs;
	}

	public int getMaxOccurs() {
		return m_maxOccurs;
	}

	@Override
	public void minOccurs(int min) {
		m_minOccurs = min;
	}

	@Override
	public void maxOccurs(int max) {
		m_maxOccurs = max;
	}
}
