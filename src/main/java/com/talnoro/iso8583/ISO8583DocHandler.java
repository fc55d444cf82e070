/*
 * Builds a node tree from the events of a DFDL parse of an ISO 8583 message, matching each element
 * to a field of the supplied schema. startElement opens a container for each complex field and
 * tracks the open scopes on nodeStack. A simple field is held in nextLeaf until elementValue
 * stores its value and endElement attaches the leaf to the container on top of the stack. Events
 * must come in parse order (start, optional value, end), and leaves never nest. Elements the
 * schema does not model push null, so their end events still pop in step, and getRootNode returns
 * the finished tree.
 */
package com.talnoro.iso8583;

import com.talnoro.iso8583.nls.GHMessages;
import com.talnoro.utils.GeneralUtils;
import com.ibm.dfdl.processor.IDFDLDocHandler;
import com.ibm.dfdl.processor.exceptions.DFDLUserException;
import com.ibm.dfdl.processor.types.DFDLBOMType;
import com.ibm.dfdl.processor.types.DFDLSchemaType;
import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.rit.spi.common.schema.Root;
import com.ibm.rational.rit.spi.common.schema.Schema;
import com.ibm.rational.rit.spi.common.tree.ContainerNode;
import com.ibm.rational.rit.spi.common.tree.LeafNode;
import com.ibm.rational.rit.spi.common.tree.NodeFactory;
import com.ibm.rational.rit.spi.common.type.ComplexType;
import com.ibm.rational.rit.spi.common.type.Field;
import com.ibm.rational.rit.spi.content.Source;
import com.ibm.rational.rit.spi.content.expand.ExpandContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.datatype.XMLGregorianCalendar;

public class ISO8583DocHandler implements IDFDLDocHandler
{
	private static final Logger log = Logger.getLogger(ISO8583DocHandler.class.getName());
	private final NodeFactory factory;
	private final Schema schema;
	/**
	 * One entry per open complex element; null entries stand for skipped scopes, so every non-leaf
	 * endElement pops exactly what its startElement pushed.
	 */
	private final Stack<ContainerNode> nodeStack = new Stack<ContainerNode>();
	/**
	 * Stays null until the first startElement, which creates it from the schema root of that name.
	 */
	private ContainerNode rootNode;
	/**
	 * The simple field whose value is being read; endElement uses it being non-null to tell a leaf
	 * end from a container end.
	 */
	private Field nextLeaf;
	private Object nextLeafValue;
	/**
	 * Value of the last length-prefix field, kept until the next BigInteger value uses it as a
	 * zero-padding width.
	 */
	private Object prefixLength;
	
	/**
	 * Matches digit-only schema property values, which mark fields that are kept out of the tree.
	 */
	private final Pattern pattern = Pattern.compile("[0-9]*");

	/**
	 * Only the node factory and schema are kept; the source and context are not used.
	 */
	ISO8583DocHandler(Source source, ExpandContext context, NodeFactory nodeFactory, Schema schema) {
		this.factory = nodeFactory;
		this.schema = schema;
	}
	
	public ContainerNode getRootNode() {
		return rootNode;
	}

	@Override
	public void startDocument(String dfdlVersion, String schemaLocation, DFDLBOMType unicodeBOM) throws DFDLUserException {
		log.log(Level.FINEST, "Got startDocument dfdlVersion {0}", dfdlVersion);
	}

	@Override
	public void endDocument(long byteOffset) throws DFDLUserException {
		log.log(Level.FINEST, "Got endDocument, offset {0}", byteOffset);
	}

	@Override
	public void startElement(String elemName, String elemNS, String schemaComponentId, long byteOffset) throws DFDLUserException {
		log.log(Level.FINEST, "Got startElement name {0}, namespace {1}, offset {2}", 
				new Object[] {elemName, elemNS, byteOffset} );
		
		// An empty namespace is treated as none, so the field lookup below matches elements
		// declared without a namespace.
		if (elemNS != null && elemNS.isEmpty()) {
			elemNS = null;
		}
		
		if (nodeStack.isEmpty()) {
			// This is the root element
			Root root = schema.getRoot( elemName);
			rootNode = factory.createContainer(root);
			nodeStack.push(rootNode);
		}
		else {
			// It's a child - check it maps to something in the model
			ContainerNode containerNode = nodeStack.peek();
			// Children of a skipped element are skipped as well, and the pushed null is what their
			// endElement later pops.
			if (containerNode == null) {
			    // We are in a scope which does not exist in the Schema - skip this
			    nodeStack.push(null);
			    return;
			}
			ComplexType containerType = containerNode.getField().getType().asComplexType();
			Field field = containerType.getField( elemNS, elemName);
			if (field == null) {
				// A field missing from the type is skipped rather than rejected when the schema
				// has a bitmaskfield property for its name.
				String value = containerType.getSchema().getProperty("bitmaskfield." + elemName);
				if (value != null) {
				    nodeStack.push(null);
				    return;
				}
				//  it may contain "Bitmap" - don't do anything
				else if (elemName.indexOf("Bitmap") != -1) {
				    nodeStack.push(null);
					return;
                }

			    // Any other unknown element stops the parse with an error that names the element
			    // and the container type.
			    String errorMessage = MessageFormat.format(
			    		GHMessages.ISO8583_FailedParsing,
			    		new Object[] {elemName, elemNS, containerType.getName(), containerType.getNamespace()});
				throw new DFDLUserException( errorMessage);
			}
			else if (field.getType().isComplex() ) {
				ContainerNode childNode = factory.createContainer(field);
				containerNode.getChildren().add( childNode );
				nodeStack.push(childNode);
			}
			else {
				// Simple fields push nothing; endElement sees nextLeaf set and creates the leaf
				// instead of popping.
				nextLeaf = field;
			}
		}
	}

	@Override
	public void endElement(long byteOffset) throws DFDLUserException {
		log.log(Level.FINEST, "Got end element, offset {0}", byteOffset);
		
		if (nextLeaf != null) {
			String name = nextLeaf.getName();
			
			// Fields whose schema property is numeric are not added to the tree;
			// a property of "0" marks a length prefix for the next value
			String value = schema.getProperty(name);
			if (value != null && pattern.matcher(value).matches()) {
				if (value.equals(ISO8583SchemaProvider.ISO8583_LENGTH_DEFINITION_UNDEFINED_IN_SCHEMA)) {
					prefixLength = nextLeafValue;
				}
				nextLeaf = null;
				nextLeafValue = null;
				return;
			}
			
			
			// A nil element leaves nextLeafValue null, so the leaf is created with a null value.
			LeafNode leaf = factory.createLeaf(nextLeaf, nextLeafValue);
			ContainerNode parent = nodeStack.peek();
			parent.getChildren().add(leaf);
			nextLeaf = null;
			nextLeafValue = null;
		}
		else {
			// Non-leaf end: removes the container or null placeholder pushed by the matching
			// startElement.
			nodeStack.pop();
		}
	}

	@Override
	public void elementNilValue() throws DFDLUserException {
		log.log(Level.FINEST, "Got nil value");
		nextLeafValue = null;
	}

	@Override
	public void elementValue(String value, DFDLSchemaType type) throws DFDLUserException {
		log.log(Level.FINEST, "Got string value {0}", value);
		nextLeafValue = value;
	}

	@Override
	public void elementValue(BigDecimal value, DFDLSchemaType type) throws DFDLUserException {
		log.log(Level.FINEST, "Got big decimal value {0}", value);
		nextLeafValue = value;
	}

	@Override
	public void elementValue(BigInteger value, DFDLSchemaType type) throws DFDLUserException {
		
		log.log(Level.FINEST, "Got big integer value {0}", value);
		// The pending prefix sets the padded width: with prefixLength 6 and value 42 the format is
		// %06d, giving "000042". The prefix is then cleared so it affects only this value, while
		// other value types leave it pending.
		if (prefixLength != null) {
			String format = "%0" + prefixLength + "d";
			nextLeafValue = String.format(format, value);
			prefixLength = null;
		}
		else {
			nextLeafValue = value;
		}
	}

	@Override
	public void elementValue(long value, DFDLSchemaType type) throws DFDLUserException {
		log.log(Level.FINEST, "Got long value {0}", value);
		nextLeafValue = value;
	}

	@Override
	public void elementValue(int value, DFDLSchemaType type) throws DFDLUserException {
		log.log(Level.FINEST, "Got int value {0}", value);
		nextLeafValue = value;
	}

	@Override
	public void elementValue(short value, DFDLSchemaType type) throws DFDLUserException {
		log.log(Level.FINEST, "Got short value {0}", value);
		nextLeafValue = value;
	}

	@Override
	public void elementValue(byte value, DFDLSchemaType type) throws DFDLUserException {
		log.log(Level.FINEST, "Got byte value {0}", value);
		nextLeafValue = value;
	}

	@Override
	public void elementValue(double value, DFDLSchemaType type) throws DFDLUserException {
		log.log(Level.FINEST, "Got double value {0}", value);
		nextLeafValue = value;
	}

	@Override
	public void elementValue(float value, DFDLSchemaType type) throws DFDLUserException {
		log.log(Level.FINEST, "Got float value {0}", value);
		nextLeafValue = value;
	}

	@Override
	public void elementValue(XMLGregorianCalendar value, DFDLSchemaType type) throws DFDLUserException {
		log.log(Level.FINEST, "Got XMLGregorianCalendar value {0}", value);
		nextLeafValue = value;
	}

	@Override
	public void elementValue(byte[] value, DFDLSchemaType type) throws DFDLUserException {
		log.log(Level.FINEST, "Got byte array, length {0}", value.length);
		// Binary content is stored as a hex string made by GeneralUtils, not as raw bytes.
		nextLeafValue = GeneralUtils.convertBytesToHexString(value);
	}

	@Override
	public void elementValue(boolean value, DFDLSchemaType type) throws DFDLUserException {
		log.log(Level.FINEST, "Got boolean value {0}", value);
		nextLeafValue = value;
	}
}
