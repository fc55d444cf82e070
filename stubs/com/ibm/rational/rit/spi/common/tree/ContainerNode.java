// Stand-in for the host's message tree: a node with child nodes and formatting properties.
package com.ibm.rational.rit.spi.common.tree;

import com.ibm.rational.rit.spi.common.type.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContainerNode extends Node {
	private final Map<String, String> m_formattingProperties = new HashMap<String, String>();
	/** Adding a child makes this node its parent. */
	private final List<Node> m_children = new ArrayList<Node>() {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean add(Node child) {
			child.setParent(ContainerNode.this);
			return super.add(child);
		}
	};

	public ContainerNode(String name, Field field) {
		super(name, field);
	}

	public List<Node> getChildren() {
		return m_children;
	}

	public String getFormattingProperty(String key) {
		return m_formattingProperties.get(key);
	}

	public void setFormattingProperty(String key, String value) {
		m_formattingProperties.put(key, value);
	}
}
