// Stand-in for the host's message tree: a node that holds one value.
package com.ibm.rational.rit.spi.common.tree;

import com.ibm.rational.rit.spi.common.type.Field;

public class LeafNode extends Node {
	private final Object m_value;

	public LeafNode(Field field, Object value) {
		super(field.getName(), field);
		m_value = value;
	}

	public Object getValue() {
		return m_value;
	}
}
