// Stand-in for the DFDL processor's grammar factory: compiles a DFDL schema with Apache Daffodil.
package com.ibm.dfdl.grammar;

import com.ibm.dfdl.processor.IDFDLDiagnostic;
import com.ibm.dfdl.processor.IDFDLErrorHandler;
import com.ibm.dfdl.processor.IDFDLUserTraceListener;
import com.ibm.dfdl.processor.exceptions.DFDLException;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.daffodil.japi.Daffodil;
import org.apache.daffodil.japi.DataProcessor;
import org.apache.daffodil.japi.Diagnostic;
import org.apache.daffodil.japi.ProcessorFactory;
import org.apache.daffodil.runtime1.api.ChoiceMetadata;
import org.apache.daffodil.runtime1.api.ComplexElementMetadata;
import org.apache.daffodil.runtime1.api.MetadataHandler;
import org.apache.daffodil.runtime1.api.SequenceMetadata;
import org.apache.daffodil.runtime1.api.SimpleElementMetadata;

public class DFDLGrammarFactory {
	private IDFDLErrorHandler m_errorHandler;

	public void setErrorHandler(IDFDLErrorHandler handler) {
		m_errorHandler = handler;
	}

	/** Compiles schemas[0]; errors go to the error handler, and the grammar is returned anyway. */
	public IDFDLGrammar buildGrammarFromSchemas(URI[] schemas, String rootElementName) {
		DaffodilGrammar grammar = new DaffodilGrammar(schemas[0]);
		try {
			grammar.getDataProcessor(rootElementName, null, m_errorHandler);
		} catch (DFDLException e) {
			// already reported to the error handler, which the caller asks about schema errors
		}
		return grammar;
	}

	/** Daffodil's messages start with their kind ("Parse Error: ..."), which serves as the code. */
	private record DaffodilDiagnostic(String getCode, String getMessage) implements IDFDLDiagnostic {
	}

	/**
	 * Hands each diagnostic to the trace listeners and then to the handler (errors as schema definition errors or
	 * processing errors); returns the error messages.
	 */
	public static String report(List<Diagnostic> diagnostics, IDFDLErrorHandler handler, boolean schema,
			List<IDFDLUserTraceListener> listeners) throws DFDLException {
		StringBuilder errors = new StringBuilder();
		for (Diagnostic d : diagnostics) {
			for (IDFDLUserTraceListener listener : listeners) {
				listener.trace("Data location: " + d.getDataLocations());
			}
			String message = d.getMessage();
			IDFDLDiagnostic diag = new DaffodilDiagnostic(message.substring(0, Math.max(0, message.indexOf(':'))), message);
			if (!d.isError()) {
				handler.warning(diag);
			} else {
				errors.append(message).append('\n');
				if (schema) {
					handler.schemaDefinitionError(diag);
				} else {
					handler.processingError(diag);
				}
			}
		}
		return errors.toString();
	}

	/** A schema and its Daffodil data processors, one for each root element name. */
	public static final class DaffodilGrammar implements IDFDLGrammar {
		private final URI m_uri;
		private final Map<String, DataProcessor> m_processors = new HashMap<>();

		DaffodilGrammar(URI uri) {
			m_uri = uri;
		}

		public URI getUri() {
			return m_uri;
		}

		/** The data processor for the root (null: the schema's first global element); compiles it if needed. */
		public synchronized DataProcessor getDataProcessor(String rootName, String rootNamespace,
				IDFDLErrorHandler handler) throws DFDLException {
			DataProcessor processor = m_processors.get(rootName);
			if (processor != null) {
				return processor;
			}
			ProcessorFactory factory;
			try {
				factory = Daffodil.compiler().compileSource(m_uri, rootName, rootNamespace);
			} catch (IOException e) {
				throw new DFDLException(e.getMessage());
			}
			String errors = report(factory.getDiagnostics(), handler, true, List.of());
			if (factory.isError()) {
				throw new DFDLException(errors);
			}
			processor = factory.onPath("/");
			if (processor.isError()) {
				throw new DFDLException(report(processor.getDiagnostics(), handler, true, List.of()));
			}
			m_processors.put(rootName, processor);
			if (rootName == null) {
				// so that asking for the default root by its name does not compile the schema again
				m_processors.put(rootElementName(processor), processor);
			}
			return processor;
		}

		private static String rootElementName(DataProcessor processor) {
			String[] name = new String[1];
			processor.walkMetadata(new MetadataHandler() {
				@Override
				public void simpleElementMetadata(SimpleElementMetadata m) {
					name[0] = name[0] == null ? m.name() : name[0];
				}

				@Override
				public void startComplexElementMetadata(ComplexElementMetadata m) {
					name[0] = name[0] == null ? m.name() : name[0];
				}

				@Override
				public void endComplexElementMetadata(ComplexElementMetadata m) {
				}

				@Override
				public void startSequenceMetadata(SequenceMetadata m) {
				}

				@Override
				public void endSequenceMetadata(SequenceMetadata m) {
				}

				@Override
				public void startChoiceMetadata(ChoiceMetadata m) {
				}

				@Override
				public void endChoiceMetadata(ChoiceMetadata m) {
				}
			});
			return name[0];
		}
	}
}
