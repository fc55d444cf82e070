// Stand-in for the host's content formatter API: parses message bytes into a tree and writes a tree back.
package com.ibm.rational.rit.spi.content;

import com.ibm.dfdl.grammar.IDFDLGrammar;
import com.ibm.rational.rit.spi.common.schema.Root;
import com.ibm.rational.rit.spi.common.schema.Schema;
import com.ibm.rational.rit.spi.common.tree.ContainerNode;
import com.ibm.rational.rit.spi.common.tree.NodeFactory;
import com.ibm.rational.rit.spi.content.expand.CollapseContext;
import com.ibm.rational.rit.spi.content.expand.CollapseResult;
import com.ibm.rational.rit.spi.content.expand.ExpandContext;
import com.ibm.rational.rit.spi.content.expand.ExpandResult;

public interface ContentFormatter {
	IDFDLGrammar resolveGrammar(Destination destination, CollapseContext context, Root root) throws Exception;

	IDFDLGrammar resolveGrammar(Source source, ExpandContext context) throws Exception;

	String resolveRootElementNamespace(Source source, ExpandContext context) throws Exception;

	String resolveRootElementName(Source source, ExpandContext context) throws Exception;

	Schema resolveSchema(Source source, ExpandContext context) throws Exception;

	ExpandResult expand(Source source, ExpandContext context, NodeFactory nodeFactory) throws Exception;

	CollapseResult collapse(Destination destination, CollapseContext context, ContainerNode node, Root root) throws Exception;
}
