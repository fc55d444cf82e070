/*
 * Reports DFDL diagnostics raised while a tree of nodes is serialised, tagging each message with
 * the slash path of the node being processed. Callers must call aboutToSerialise before each node
 * so that messages and failure records refer to it. A warning is only reported. A processing error
 * marks the node as failed in the CollapseResult, is reported, and then is thrown as a
 * DFDLUserException.
 */
package com.talnoro.iso8583;

import com.talnoro.iso8583.nls.GHMessages;
import com.ibm.dfdl.processor.IDFDLDiagnostic;
import com.ibm.dfdl.processor.exceptions.DFDLUserException;
import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.rit.spi.common.tree.ContainerNode;
import com.ibm.rational.rit.spi.common.tree.Node;
import com.ibm.rational.rit.spi.common.util.Log;
import com.ibm.rational.rit.spi.common.util.UserFeedback;
import com.ibm.rational.rit.spi.content.expand.CollapseResult;

import java.util.List;

public class CollapseErrorHandler extends ErrorHandler {

	private final CollapseResult result;
	/**
	 * Set only by aboutToSerialise and null until then; in that case messages carry an empty path
	 * and null is passed to addFailedNode.
	 */
	private Node currentNode;

	public CollapseErrorHandler(final CollapseResult result, final UserFeedback userFeedback, final Log log) {
		super(userFeedback, log);
		this.result = result;
	}

	public void aboutToSerialise(final Node node) {
		this.currentNode = node;
	}

	@Override
	public void warning(final IDFDLDiagnostic diag) throws DFDLUserException {
		final String message = MessageFormat.format(GHMessages.CollapseErrorHandler_WarningAtPath, new Object[] {
				getErrorDetails(diag), getPathToNode(currentNode) });

		warn(message);
	}

	@Override
	public void processingError(final IDFDLDiagnostic diag) throws DFDLUserException {
		// The node is recorded before the exception is thrown, so the result still lists it after
		// the throw stops processing.
		result.addFailedNode(currentNode);
		final String message = MessageFormat.format(GHMessages.CollapseErrorHandler_ErrorAtPath,
				new Object[] { getErrorDetails(diag), getPathToNode(currentNode) });

		error(message);

		throw new DFDLUserException(message);
	}

	/**
	 * Walks from the node up to the root, prepending "/name[n]" at each level, where n is the
	 * 1-based count of same-named siblings up to and including the node; the root has no parent,
	 * so it gets only its name. Example: under "msg" with children f, g, f, the second f yields
	 * "msg/f[2]".
	 */
	private String getPathToNode(Node node) {
		final StringBuilder builder = new StringBuilder();
		while (node != null) {
			final String name = node.getName();
			final ContainerNode parent = node.getParent();
			if (parent != null) {
				int index = 1;

				final List<Node> peers = parent.getChildren();
				for (final Node peer : peers) {
					// The scan stops at the node itself, so only earlier siblings are counted;
					// equals decides which peer is the node.
					if (peer.equals(node)) {
						break;
					} else if (name.equals(peer.getName())) {
						index++;
					}
				}

				if (index > 0) {
					builder.insert(0, "]");
					builder.insert(0, String.valueOf(index));
					builder.insert(0, "[");
				}
			}

			builder.insert(0, name);

			if (parent != null) {
				builder.insert(0, "/");
			}

			node = parent;
		}

		return builder.toString();
	}

}
