// Stand-in for the DFDL processor's serializer API; DFDLProcessorFactory gives one that hands the work to Daffodil.
package com.ibm.dfdl.processor;

import com.ibm.dfdl.grammar.IDFDLGrammar;
import com.ibm.dfdl.processor.exceptions.DFDLException;
import com.ibm.dfdl.processor.types.DFDLBOMType;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

public interface IDFDLSerializer {
	void setGrammar(IDFDLGrammar grammar);

	void setOutputDocument(OutputStream output);

	void setErrorHandler(IDFDLErrorHandler handler);

	void setVariable(String name, String namespace, String value);

	void startDocument(String dfdlVersion, DFDLBOMType unicodeBOM) throws DFDLException;

	void startElement(String name, String namespace) throws DFDLException;

	void elementValue(String value) throws DFDLException;

	void elementValue(int value) throws DFDLException;

	void elementValue(long value) throws DFDLException;

	void elementValue(short value) throws DFDLException;

	void elementValue(byte value) throws DFDLException;

	void elementValue(boolean value) throws DFDLException;

	void elementValue(float value) throws DFDLException;

	void elementValue(double value) throws DFDLException;

	void elementValue(byte[] value) throws DFDLException;

	void elementValue(BigDecimal value) throws DFDLException;

	void elementValue(BigInteger value) throws DFDLException;

	void elementValue(XMLGregorianCalendar value) throws DFDLException;

	void elementNilValue() throws DFDLException;

	void endElement() throws DFDLException;

	void endDocument() throws DFDLException;
}
