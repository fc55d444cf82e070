// Stand-in for the DFDL processor's parser API; DFDLProcessorFactory gives one that hands the work to Daffodil.
package com.ibm.dfdl.processor;

import com.ibm.dfdl.grammar.IDFDLGrammar;
import com.ibm.dfdl.processor.exceptions.DFDLException;

import java.io.InputStream;

public interface IDFDLParser {
	void setDocumentHandler(IDFDLDocHandler handler);

	void setErrorHandler(IDFDLErrorHandler handler);

	void setGrammar(IDFDLGrammar grammar);

	void setVariable(String name, String namespace, String value);

	void setRootElement(String name, String namespace);

	void setInputDocument(byte[] data, int length);

	void setInputDocument(InputStream input, boolean closeWhenDone);

	void parseAll() throws DFDLException;

	void addUserTraceListener(IDFDLUserTraceListener listener);

	void removeUserTraceListener(IDFDLUserTraceListener listener);
}
