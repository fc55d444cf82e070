// Stand-in for the host's message tree: a named node, the schema field it stands for, and its parent.
package com.ibm.rational.rit.spi.common.tree;

import com.ibm.rational.rit.spi.common.type.Field;

public abstract class Node {
	private final String m_name;
	private final Field m_field;
	private ContainerNode m_parent;

	protected Node(String name, Field field) {
		m_name = name;
		m_field = field;
	}

	public String getName() {
		return m_name;
	}

	public Field getField() {
		return m_field;
	}

	public ContainerNode getParent() {
		return m_parent;
	}

	void setParent(ContainerNode parent) {
		m_parent = parent;
	}
}
