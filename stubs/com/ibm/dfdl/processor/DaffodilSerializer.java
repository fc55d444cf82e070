// Stand-in for the DFDL processor's serializer: gathers the elements as XML and unparses them with Apache Daffodil.
package com.ibm.dfdl.processor;

import com.ibm.dfdl.grammar.DFDLGrammarFactory;
import com.ibm.dfdl.grammar.IDFDLGrammar;
import com.ibm.dfdl.processor.exceptions.DFDLException;
import com.ibm.dfdl.processor.types.DFDLBOMType;

import java.io.ByteArrayInputStream;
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
	public void startElement(String name, String namespace) {
		closeStartTag();
		String ns = namespace == null ? "" : namespace;
		m_xml.append('<').append(name);
		if (!ns.equals(m_open.isEmpty() ? "" : m_open.peek()[1])) {
			m_xml.append(" xmlns=\"").append(escape(ns)).append('"');
		}
		if (m_rootName == null) {
			m_rootName = name;
			m_rootNamespace = namespace;
		}
		m_open.push(new String[] { name, ns });
		m_startTagOpen = true;
	}

	@Override
	public void elementValue(String value) {
		closeStartTag();
		m_xml.append(escape(value));
	}

	@Override
	public void elementValue(int value) {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(long value) {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(short value) {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(byte value) {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(boolean value) {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(float value) {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(double value) {
		elementValue(String.valueOf(value));
	}

	@Override
	public void elementValue(byte[] value) {
		elementValue(HexFormat.of().withUpperCase().formatHex(value));
	}

	@Override
	public void elementValue(BigDecimal value) {
		elementValue(value.toPlainString());
	}

	@Override
	public void elementValue(BigInteger value) {
		elementValue(value.toString());
	}

	@Override
	public void elementValue(XMLGregorianCalendar value) {
		elementValue(value.toXMLFormat());
	}

	@Override
	public void elementNilValue() {
		m_xml.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:nil=\"true\"");
		closeStartTag();
	}

	@Override
	public void endElement() {
		closeStartTag();
		m_xml.append("</").append(m_open.pop()[0]).append('>');
	}

	@Override
	public void endDocument() throws DFDLException {
		DataProcessor processor = m_grammar.getDataProcessor(m_rootName, m_rootNamespace, m_errorHandler);
		UnparseResult result = DaffodilParser.withVariables(processor, m_variables).unparse(
				new XMLTextInfosetInputter(new ByteArrayInputStream(m_xml.toString().getBytes(StandardCharsets.UTF_8))),
				Channels.newChannel(m_output));
		String errors = DFDLGrammarFactory.report(result.getDiagnostics(), m_errorHandler, false, List.of());
		if (result.isError()) {
			throw new DFDLException(errors);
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
