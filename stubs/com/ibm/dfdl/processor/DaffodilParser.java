// Stand-in for the DFDL processor's parser: parses with Apache Daffodil and replays the infoset to the document handler.
package com.ibm.dfdl.processor;

import com.ibm.dfdl.grammar.DFDLGrammarFactory;
import com.ibm.dfdl.grammar.IDFDLGrammar;
import com.ibm.dfdl.processor.exceptions.DFDLException;
import com.ibm.dfdl.processor.types.DFDLBOMType;
import com.ibm.dfdl.processor.types.DFDLSchemaType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.daffodil.japi.DataProcessor;
import org.apache.daffodil.japi.ExternalVariableException;
import org.apache.daffodil.japi.ParseResult;
import org.apache.daffodil.japi.infoset.InfosetOutputter;
import org.apache.daffodil.japi.io.InputSourceDataInputStream;
import org.apache.daffodil.runtime1.api.InfosetArray;
import org.apache.daffodil.runtime1.api.InfosetComplexElement;
import org.apache.daffodil.runtime1.api.InfosetElement;
import org.apache.daffodil.runtime1.api.InfosetSimpleElement;

class DaffodilParser implements IDFDLParser {
	private final Map<String, String> m_variables = new HashMap<>();
	private final List<IDFDLUserTraceListener> m_listeners = new ArrayList<>();
	private IDFDLDocHandler m_docHandler;
	private IDFDLErrorHandler m_errorHandler;
	private DFDLGrammarFactory.DaffodilGrammar m_grammar;
	private String m_rootName;
	private String m_rootNamespace;
	private ByteBuffer m_input;

	@Override
	public void setDocumentHandler(IDFDLDocHandler handler) {
		m_docHandler = handler;
	}

	@Override
	public void setErrorHandler(IDFDLErrorHandler handler) {
		m_errorHandler = handler;
	}

	@Override
	public void setGrammar(IDFDLGrammar grammar) {
		// Only a grammar made by this stub's DFDLGrammarFactory is accepted here; any other
		// IDFDLGrammar fails with a ClassCastException.
		m_grammar = (DFDLGrammarFactory.DaffodilGrammar) grammar;
	}

	@Override
	public void setVariable(String name, String namespace, String value) {
		m_variables.put(namespace == null ? name : "{" + namespace + "}" + name, value);
	}

	@Override
	public void setRootElement(String name, String namespace) {
		m_rootName = name;
		m_rootNamespace = namespace;
	}

	@Override
	public void setInputDocument(byte[] data, int length) {
		m_input = ByteBuffer.wrap(data, 0, length);
	}

	@Override
	public void setInputDocument(InputStream input, boolean closeWhenDone) {
		try {
			m_input = ByteBuffer.wrap(input.readAllBytes());
			if (closeWhenDone) {
				input.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void addUserTraceListener(IDFDLUserTraceListener listener) {
		m_listeners.add(listener);
	}

	@Override
	public void removeUserTraceListener(IDFDLUserTraceListener listener) {
		m_listeners.remove(listener);
	}

	/**
	 * Parses, then replays the elements. Only the root's end carries an offset: the number of bytes the message took;
	 * data after it is left alone.
	 */
	@Override
	public void parseAll() throws DFDLException {
		// Events are first recorded and only replayed once the parse has succeeded. A failed parse
		// therefore reaches the document handler as diagnostics only, with no element events
		// before the exception.
		List<InfosetElement> events = new ArrayList<>();
		DataProcessor processor = m_grammar.getDataProcessor(m_rootName, m_rootNamespace, m_errorHandler);
		ParseResult result = withVariables(processor, m_variables).parse(new InputSourceDataInputStream(m_input),
				new Recorder(events));
		String errors = DFDLGrammarFactory.report(result.getDiagnostics(), m_errorHandler, false, m_listeners);
		if (result.isError()) {
			throw new DFDLException(errors);
		}
		long consumed = result.location().bytePos1b() - 1;
		m_docHandler.startDocument("1.0", m_grammar.getUri().toString(), DFDLBOMType.UNDEFINED);
		int depth = 0;
		for (InfosetElement element : events) {
			if (element == null) {
				m_docHandler.endElement(--depth == 0 ? consumed : 0);
				continue;
			}
			depth++;
			String namespace = element.metadata().namespace();
			m_docHandler.startElement(element.metadata().name(), namespace == null || namespace.isEmpty() ? null
					: namespace, null, 0);
			if (element instanceof InfosetSimpleElement simple) {
				value(simple);
			}
		}
		m_docHandler.endDocument(consumed);
	}

	private void value(InfosetSimpleElement element) throws DFDLException {
		String typeName = element.metadata().dfdlType().name();
		DFDLSchemaType type = new DFDLSchemaType(Character.toLowerCase(typeName.charAt(0)) + typeName.substring(1));
		Object value = element.isNilled() ? null : switch (element.metadata().dfdlType()) {
			case Date, Time, DateTime -> DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(element.getText());
			default -> element.getAnyRef();
		};
		if (value == null) {
			m_docHandler.elementNilValue();
		} else if (value instanceof Long v) {
			m_docHandler.elementValue(v.longValue(), type);
		} else if (value instanceof Integer v) {
			m_docHandler.elementValue(v.intValue(), type);
		} else if (value instanceof Short v) {
			m_docHandler.elementValue(v.shortValue(), type);
		} else if (value instanceof Byte v) {
			m_docHandler.elementValue(v.byteValue(), type);
		} else if (value instanceof Double v) {
			m_docHandler.elementValue(v.doubleValue(), type);
		} else if (value instanceof Float v) {
			m_docHandler.elementValue(v.floatValue(), type);
		} else if (value instanceof Boolean v) {
			m_docHandler.elementValue(v.booleanValue(), type);
		} else if (value instanceof BigInteger v) {
			m_docHandler.elementValue(v, type);
		} else if (value instanceof BigDecimal v) {
			m_docHandler.elementValue(v, type);
		} else if (value instanceof byte[] v) {
			m_docHandler.elementValue(v, type);
		} else if (value instanceof XMLGregorianCalendar v) {
			m_docHandler.elementValue(v, type);
		} else {
			m_docHandler.elementValue(value.toString(), type);
		}
	}

	static DataProcessor withVariables(DataProcessor processor, Map<String, String> variables) throws DFDLException {
		try {
			return variables.isEmpty() ? processor : processor.withExternalVariables(new HashMap<>(variables));
		} catch (ExternalVariableException e) {
			throw new DFDLException(e.getMessage());
		}
	}

	/**
	 * Records each element's start (the element) and end (null); arrays are skipped, their items are elements. Values
	 * are read only after a successful parse, because Daffodil also hands over elements that failed to parse.
	 */
	private static final class Recorder extends InfosetOutputter {
		private final List<InfosetElement> m_events;

		Recorder(List<InfosetElement> events) {
			m_events = events;
		}

		@Override
		public void startSimple(InfosetSimpleElement element) {
			m_events.add(element);
		}

		@Override
		public void endSimple(InfosetSimpleElement element) {
			m_events.add(null);
		}

		@Override
		public void startComplex(InfosetComplexElement element) {
			m_events.add(element);
		}

		@Override
		public void endComplex(InfosetComplexElement element) {
			m_events.add(null);
		}

		@Override
		public void reset() {
			m_events.clear();
		}

		@Override
		public void startDocument() {
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void startArray(InfosetArray array) {
		}

		@Override
		public void endArray(InfosetArray array) {
		}
	}
}
