// Stand-in for the host's message tree factory API that a formatter builds trees through.
package com.ibm.rational.rit.spi.common.tree;

import com.ibm.rational.rit.spi.common.schema.Root;
import com.ibm.rational.rit.spi.common.type.Field;

public interface NodeFactory {
	ContainerNode createContainer(Root root);

	ContainerNode createContainer(Field field);

	LeafNode createLeaf(Field field, Object value);
}
