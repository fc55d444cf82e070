// Stand-in for the host's message source that a formatter expands: the bytes and the schema root they follow.
package com.ibm.rational.rit.spi.content;

import com.ibm.rational.rit.spi.common.schema.Root;

import java.io.InputStream;

public class Source {
	private final Root m_root;
	private final InputStream m_input;
	private final Hints m_hints = new Hints();

	public Source(Root root, InputStream input) {
		m_root = root;
		m_input = input;
	}

	public Root getSchemaRoot() {
		return m_root;
	}

	public InputStream asStream() {
		return m_input;
	}

	public Hints getHints() {
		return m_hints;
	}
}
