// Stand-in for the host's collapse result: the nodes that could not be written.
package com.ibm.rational.rit.spi.content.expand;

import com.ibm.rational.rit.spi.common.tree.Node;

import java.util.ArrayList;
import java.util.List;

public class CollapseResult {
	private final List<Node> m_failedNodes = new ArrayList<Node>();

	public void addFailedNode(Node node) {
		m_failedNodes.add(node);
	}

	public List<Node> getFailedNodes() {
		return m_failedNodes;
	}
}
