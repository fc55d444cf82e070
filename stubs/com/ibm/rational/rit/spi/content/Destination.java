// Stand-in for the host's message destination that a formatter collapses into.
package com.ibm.rational.rit.spi.content;

import java.io.OutputStream;

public class Destination {
	private final OutputStream m_output;
	private final Hints m_hints = new Hints();

	public Destination(OutputStream output) {
		m_output = output;
	}

	public OutputStream asStream() {
		return m_output;
	}

	public Hints getHints() {
		return m_hints;
	}
}
