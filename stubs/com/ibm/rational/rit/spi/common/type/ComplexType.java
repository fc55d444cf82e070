// Stand-in for the host's schema model: a complex type with its fields; it is also the builder that the
// schema provider fills it through.
package com.ibm.rational.rit.spi.common.type;

import com.ibm.rational.rit.spi.common.schema.Root;
import com.ibm.rational.rit.spi.common.schema.Schema;
import com.ibm.rational.rit.spi.schema.ComplexTypeBuilder;
import com.ibm.rational.rit.spi.schema.FieldBuilder;
import com.ibm.rational.rit.spi.schema.FieldChoiceBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ComplexType implements ComplexTypeBuilder {
	private final Schema m_schema;
	private final String m_namespace;
	private final String m_name;
	private final List<Field> m_fields = new ArrayList<Field>();

	public ComplexType(Schema schema, String namespace, String name) {
		m_schema = schema;
		m_namespace = namespace;
		m_name = name;
	}

	public Schema getSchema() {
		return m_schema;
	}

	public String getNamespace() {
		return m_namespace;
	}

	@Override
	public String getName() {
		return m_name;
	}

	public List<Field> getFields() {
		return m_fields;
	}

	/** The field with this name and namespace, or null. */
	public Field getField(String namespace, String name) {
		for (Field field : m_fields) {
			if (field.getName().equals(name) && Objects.equals(field.getNamespace(), namespace)) {
				return field;
			}
		}
		return null;
	}

	@Override
	public boolean isComplex() {
		return true;
	}

	@Override
	public ComplexType asComplexType() {
		return this;
	}

	@Override
	public void makeRoot() {
		m_schema.addRoot(new Root(m_schema, m_namespace, m_name, this));
	}

	@Override
	public FieldBuilder addField(String namespace, String name, TypeReference type) {
		return addField(namespace, name, type, null);
	}

	FieldBuilder addField(String namespace, String name, TypeReference type, FieldChoice choice) {
		Field field = new Field(namespace, name, type, choice);
		m_fields.add(field);
		return field;
	}

	@Override
	public FieldChoiceBuilder addChoice() {
		return new FieldChoice(this);
	}
}
