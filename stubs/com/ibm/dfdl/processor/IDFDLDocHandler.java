// Stand-in for the DFDL processor's document handler API: the events that a parse replays.
package com.ibm.dfdl.processor;

import com.ibm.dfdl.processor.exceptions.DFDLUserException;
import com.ibm.dfdl.processor.types.DFDLBOMType;
import com.ibm.dfdl.processor.types.DFDLSchemaType;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

public interface IDFDLDocHandler {
	void startDocument(String dfdlVersion, String schemaLocation, DFDLBOMType unicodeBOM) throws DFDLUserException;

	void endDocument(long byteOffset) throws DFDLUserException;

	void startElement(String name, String namespace, String schemaComponentId, long byteOffset) throws DFDLUserException;

	void endElement(long byteOffset) throws DFDLUserException;

	void elementNilValue() throws DFDLUserException;

	void elementValue(String value, DFDLSchemaType type) throws DFDLUserException;

	void elementValue(BigDecimal value, DFDLSchemaType type) throws DFDLUserException;

	void elementValue(BigInteger value, DFDLSchemaType type) throws DFDLUserException;

	void elementValue(long value, DFDLSchemaType type) throws DFDLUserException;

	void elementValue(int value, DFDLSchemaType type) throws DFDLUserException;

	void elementValue(short value, DFDLSchemaType type) throws DFDLUserException;

	void elementValue(byte value, DFDLSchemaType type) throws DFDLUserException;

	void elementValue(double value, DFDLSchemaType type) throws DFDLUserException;

	void elementValue(float value, DFDLSchemaType type) throws DFDLUserException;

	void elementValue(XMLGregorianCalendar value, DFDLSchemaType type) throws DFDLUserException;

	void elementValue(byte[] value, DFDLSchemaType type) throws DFDLUserException;

	void elementValue(boolean value, DFDLSchemaType type) throws DFDLUserException;
}
