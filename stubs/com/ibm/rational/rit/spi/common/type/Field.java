// Stand-in for the host's schema model: a named field of a complex type, with its type and occurrence.
package com.ibm.rational.rit.spi.common.type;

import com.ibm.rational.rit.spi.schema.FieldBuilder;

public class Field implements FieldBuilder {
	private final String m_namespace;
	private final String m_name;
	private final Type m_type;
	private final FieldChoice m_choice;
	private int m_minOccurs = 1;
	private int m_maxOccurs = 1;
	private String m_defaultValue;

	public Field(String namespace, String name, Type type, FieldChoice choice) {
		m_namespace = namespace;
		m_name = name;
		m_type = type;
		m_choice = choice;
	}

	public String getNamespace() {
		return m_namespace;
	}

	public String getName() {
		return m_name;
	}

	public Type getType() {
		return m_type;
	}

	/** The choice that this field is one branch of, or null. */
	public FieldChoice getChoice() {
		return m_choice;
	}

	public int getMinOccurs() {
		return m_minOccurs;
	}

	/** -1 for unbounded. */
	public int getMaxOccurs() {
		return m_maxOccurs;
	}

	public String getDefaultValue() {
		return m_defaultValue;
	}

	@Override
	public void minOccurs(int min) {
		m_minOccurs = min;
	}

	@Override
	public void maxOccurs(int max) {
		m_maxOccurs = max;
	}

	@Override
	public void defaultValue(String value) {
		m_defaultValue = value;
	}
}
