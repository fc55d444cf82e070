// Stand-in for the DFDL processor's serializer: unparses with Apache Daffodil as the elements are written, handing
// them over as XML, so that an error is reported while its node is written.
package com.ibm.dfdl.processor;

import com.ibm.dfdl.grammar.DFDLGrammarFactory;
import com.ibm.dfdl.grammar.IDFDLGrammar;
import com.ibm.dfdl.processor.exceptions.DFDLException;
import com.ibm.dfdl.processor.types.DFDLBOMType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.daffodil.japi.DataProcessor;
import org.apache.daffodil.japi.UnparseResult;
import org.apache.daffodil.japi.infoset.XMLTextInfosetInputter;

class DaffodilSerializer implements IDFDLSerializer {
	private final Map<String, String> m_variables = new HashMap<>();
	private final StringBuilder m_xml = new StringBuilder();
	/** The names and namespaces ("" for none) of the open elements, innermost first. */
	private final Deque<String[]> m_open = new ArrayDeque<>();
	private DFDLGrammarFactory.DaffodilGrammar m_grammar;
	private OutputStream m_output;
	private IDFDLErrorHandler m_errorHandler;
	private String m_rootName;
	private String m_rootNamespace;
	private boolean m_startTagOpen;
	/** Guards the XML last handed over, how much of it the unparse has read, and the unparse's state. */
	private final Object m_lock = new Object();
	private byte[] m_handed = new byte[0];
	private int m_read;
	private boolean m_ended;
	private boolean m_waiting;
	private boolean m_finished;
	private UnparseResult m_result;
	private Throwable m_failure;

	@Override
	public void setGrammar(IDFDLGrammar grammar) {
		m_grammar = (DFDLGrammarFactory.DaffodilGrammar) grammar;
	}

	@Override
	public void setOutputDocument(OutputStream output) {
		m_output = output;
	}

	@Override
	public void setErrorHandler(IDFDLErrorHandler handler) {
		m_errorHandler = handler;
	}

	@Override
	public void setVariable(String name, String namespace, String value) {
		m_variables.put(namespace == null ? name : "{" + namespace + "}" + name, value);
	}

	@Override
	public void startDocument(String dfdlVersion, DFDLBOMType unicodeBOM) {
		m_xml.setLength(0);
		m_open.clear();
		m_rootName = null;
	}

	@Override
	public void startElement(String name, String namespace) throws DFDLException {
		closeStartTag();
		String ns = namespace == null ? "" : namespace;
		m_xml.append('<').append(name);
		if (!ns.equals(m_open.isEmpty() ? "" : m_open.peek()[1])) {
			m_xml.append(" xmlns=\"").append(escape(ns)).append('"');
		}
		if (m_rootName == null) {
			m_rootName = name;
			m_rootNamespace = namespace;
			startUnparse();
		}
		m_open.push(new String[] { name, ns });
		m_startTagOpen = true;
		hand();
	}

	@Override
	public void elementValue(String value) throws DFDLException {
		closeStartTag();
		m_xml.append(escape(value));
		hand();
	}

	@Override
	public void elementValue(int value) throws DFDLException {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(long value) throws DFDLException {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(short value) throws DFDLException {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(byte value) throws DFDLException {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(boolean value) throws DFDLException {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(float value) throws DFDLException {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(double value) throws DFDLException {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(byte[] value) throws DFDLException {
		elementValue(HexFormat.of().withUpperCase().formatHex(value));
	}

	@Override
	public void elementValue(BigDecimal value) throws DFDLException {
		elementValue(value.toPlainString());
	}

	@Override
	public void elementValue(BigInteger value) throws DFDLException {
		elementValue(value.toString());
	}

	@Override
	public void elementValue(XMLGregorianCalendar value) throws DFDLException {
		elementValue(value.toXMLFormat());
	}

	@Override
	public void elementNilValue() throws DFDLException {
		m_xml.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:nil=\"true\"");
		closeStartTag();
		hand();
	}

	@Override
	public void endElement() throws DFDLException {
		closeStartTag();
		m_xml.append("</").append(m_open.pop()[0]).append('>');
		hand();
	}

	@Override
	public void endDocument() throws DFDLException {
		synchronized (m_lock) {
			m_ended = true;
			m_lock.notifyAll();
			while (!m_finished) {
				await();
			}
		}
		reportResult();
	}

	/** Starts Daffodil's unparse of the root in a thread of its own, reading the XML as it is handed over. */
	private void startUnparse() throws DFDLException {
		DataProcessor processor = DaffodilParser.withVariables(
				m_grammar.getDataProcessor(m_rootName, m_rootNamespace, m_errorHandler), m_variables);
		Thread thread = new Thread(() -> {
			try {
				UnparseResult result = processor.unparse(new XMLTextInfosetInputter(new HandedXml()),
						Channels.newChannel(m_output));
				synchronized (m_lock) {
					m_result = result;
				}
			} catch (Throwable e) {
				synchronized (m_lock) {
					m_failure = e;
				}
			} finally {
				synchronized (m_lock) {
					m_finished = true;
					m_lock.notifyAll();
				}
			}
		}, "DFDL unparse"); //$NON-NLS-1$
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Hands the XML written since the last call to the unparse and waits until it has read it all and asks for more, or
	 * has finished; an error it finished with is reported now, while the node at fault is being written. Each call
	 * returns only once the unparse has read all it was handed before, so the new text replaces it.
	 */
	private void hand() throws DFDLException {
		byte[] text = m_xml.toString().getBytes(StandardCharsets.UTF_8);
		m_xml.setLength(0);
		synchronized (m_lock) {
			m_handed = text;
			m_read = 0;
			m_lock.notifyAll();
			while (!m_finished && !(m_waiting && m_read == m_handed.length)) {
				await();
			}
			if (!m_finished) {
				return;
			}
		}
		reportResult();
	}

	/** Reports the finished unparse's diagnostics to the error handler, and throws its errors if the handler did not. */
	private void reportResult() throws DFDLException {
		if (m_result == null) {
			throw new DFDLException(String.valueOf(m_failure));
		}
		String errors = DFDLGrammarFactory.report(m_result.getDiagnostics(), m_errorHandler, false, List.of());
		if (m_result.isError()) {
			throw new DFDLException(errors);
		}
	}

	private void await() throws DFDLException {
		try {
			m_lock.wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DFDLException(e.toString());
		}
	}

	/** The XML handed over so far; blocks, waiting, when all of it is read and the document is not ended. */
	private final class HandedXml extends InputStream {
		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			synchronized (m_lock) {
				while (m_read == m_handed.length && !m_ended) {
					m_waiting = true;
					m_lock.notifyAll();
					try {
						m_lock.wait();
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}
				m_waiting = false;
				if (m_read == m_handed.length) {
					return -1;
				}
				int count = Math.min(length, m_handed.length - m_read);
				System.arraycopy(m_handed, m_read, buffer, offset, count);
				m_read += count;
				return count;
			}
		}
	}

	private void closeStartTag() {
		if (m_startTagOpen) {
			m_xml.append('>');
			m_startTagOpen = false;
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
