// Stand-in for the host's node factory: makes the host's tree nodes.
package com.ibm.rational.rit.spibridge.common;

import com.ibm.rational.rit.spi.common.schema.Root;
import com.ibm.rational.rit.spi.common.tree.ContainerNode;
import com.ibm.rational.rit.spi.common.tree.LeafNode;
import com.ibm.rational.rit.spi.common.tree.NodeFactory;
import com.ibm.rational.rit.spi.common.type.Field;

public class VisitableNodeFactory implements NodeFactory {
	@Override
	public ContainerNode createContainer(Root root) {
		return createContainer((Field) root);
	}

	@Override
	public ContainerNode createContainer(Field field) {
		return createContainer(field.getName(), field);
	}

	/** A container named apart from its field; the field may be null. */
	public ContainerNode createContainer(String name, Field field) {
		return new ContainerNode(name, field);
	}

	@Override
	public LeafNode createLeaf(Field field, Object value) {
		return new LeafNode(field, value);
	}
}
