// Stand-in for the host's expand result: the tree that a formatter made.
package com.ibm.rational.rit.spi.content.expand;

import com.ibm.rational.rit.spi.common.tree.ContainerNode;

public class ExpandResult {
	private final ContainerNode m_root;

	public ExpandResult(ContainerNode root) {
		m_root = root;
	}

	public ContainerNode getRoot() {
		return m_root;
	}
}
