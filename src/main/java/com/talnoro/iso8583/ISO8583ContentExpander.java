/*
 * Converts ISO 8583 message bytes into a node tree and back, using a DFDL grammar looked up from
 * the schema's "uri" property or, failing that, its name. expand parses bytes into nodes and
 * collapse serialises nodes into bytes. Both rebuild an ISO8583Bitmap from the schema property
 * named after the root element plus ".ISO8583Bitmap". When its convert flag is 1, expand decodes
 * the bitmap before parsing and collapse buffers its output and encodes the bitmap afterwards, in
 * the case expand recorded on the root. Before writing, collapse rebuilds the bitmap group
 * containers from the fields present and writeNode slots them among the root's children.
 */
package com.talnoro.iso8583;

import com.talnoro.a3.packetiser.ByteBuffer;
import com.talnoro.iso8583.nls.GHMessages;
import com.ibm.dfdl.grammar.IDFDLGrammar;
import com.ibm.dfdl.processor.DFDLProcessorFactory;
import com.ibm.dfdl.processor.IDFDLParser;
import com.ibm.dfdl.processor.IDFDLSerializer;
import com.ibm.dfdl.processor.exceptions.DFDLException;
import com.ibm.dfdl.processor.types.DFDLBOMType;
import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.rit.dfdl.ErrorTracer;
import com.ibm.rational.rit.spi.common.schema.Root;
import com.ibm.rational.rit.spi.common.schema.Schema;
import com.ibm.rational.rit.spi.common.tree.ContainerNode;
import com.ibm.rational.rit.spi.common.tree.LeafNode;
import com.ibm.rational.rit.spi.common.tree.Node;
import com.ibm.rational.rit.spi.common.tree.NodeFactory;
import com.ibm.rational.rit.spi.common.type.ComplexType;
import com.ibm.rational.rit.spi.common.type.Field;
import com.ibm.rational.rit.spi.common.type.SimpleType;
import com.ibm.rational.rit.spi.common.util.Log;
import com.ibm.rational.rit.spi.common.util.UserFeedback;
import com.ibm.rational.rit.spi.content.ContentFormatter;
import com.ibm.rational.rit.spi.content.Destination;
import com.ibm.rational.rit.spi.content.Source;
import com.ibm.rational.rit.spi.content.expand.CollapseContext;
import com.ibm.rational.rit.spi.content.expand.CollapseResult;
import com.ibm.rational.rit.spi.content.expand.ExpandContext;
import com.ibm.rational.rit.spi.content.expand.ExpandResult;
import com.ibm.rational.rit.spibridge.common.VisitableNodeFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class  ISO8583ContentExpander implements ContentFormatter{
	private static final  Logger log = Logger.getLogger(ISO8583ContentExpander.class.getName());
	
	/**
	 * Formatting-property key on the root node: expand stores "1" when the decoded bitmap was
	 * lowercase and "0" otherwise, and collapse reads it back to pick the case when encoding.
	 */
	public final String BITMAP_CASE_PROPERTY = "BITMAP_LOWERCASE";
	
	/**
	 * Stays null if the factory cannot be created; writeNode then reports every Date value as a
	 * failed node instead of serialising it.
	 */
	private static DatatypeFactory df = null;
	static {
		try {
			df = DatatypeFactory.newInstance();			
		} catch (DatatypeConfigurationException e) {
			log.log(Level.SEVERE, "Caught DatatypeConfigurationException on startup", e);
		}
	}

	/**
	 * Throws URISyntaxException when neither the "uri" property nor the schema name forms a valid
	 * URI, so both expand and collapse fail before any parsing or writing starts.
	 */
	private IDFDLGrammar findSchemaURI(Schema schema, UserFeedback userFeedback, Log logger) throws Exception, URISyntaxException{
		// find the schema grammar URI in the schema
		// if can't then use the schema name as URI
		String uri = schema.getProperty("uri");
		if (uri == null){
			uri = schema.getName();
		}
		ISO8583GrammarCache cache = ISO8583GrammarCache.getCache();
		return cache.getGrammar( new URI(uri), userFeedback, logger, false);
	}
	
	@Override
	public IDFDLGrammar resolveGrammar(Destination destination, CollapseContext context, Root root) throws Exception {
		
		if (root == null || root.getSchema() == null) 
			throw new Exception(GHMessages.ISO8583ContentExpander_NoSchema);
		
		Schema schema = root.getSchema();
		return findSchemaURI(schema, context.getUserFeedback(), context.getLog());	
	}
	
	public ISO8583Bitmap resolveBitmap(Destination destination, CollapseContext context, Root root) throws Exception {
		if (root == null || root.getSchema() == null) 
			throw new Exception(GHMessages.ISO8583ContentExpander_NoSchema);
		
		Schema schema = root.getSchema();
		// The bitmap definition is stored per root element, so schemas with several roots can hold
		// a different bitmap layout for each.
		String bitmapString = schema.getProperty( root.getName()+".ISO8583Bitmap" );
		ISO8583Bitmap bitmap = new ISO8583Bitmap();
		return bitmap.restore(bitmapString);
	}
	
	@Override
	public String resolveRootElementNamespace(Source source,ExpandContext context) throws Exception {
		if (source.getSchemaRoot() != null)
			return source.getSchemaRoot().getNamespace();
		else 
			throw new Exception(GHMessages.ISO8583ContentExpander_NoRootElementNameSpace);
	}
	
	@Override
	public String resolveRootElementName(Source source, ExpandContext context) throws Exception {
		if (source.getSchemaRoot() != null) 
			return source.getSchemaRoot().getName();
		else 
			throw new Exception(GHMessages.ISO8583ContentExpander_NoRootElementName);
	}
	
	@Override
	public IDFDLGrammar resolveGrammar(Source source, ExpandContext context) throws Exception {
		if (source.getSchemaRoot() != null) {
			Schema schema = source.getSchemaRoot().getSchema();
			return  findSchemaURI(schema, context.getUserFeedback(), context.getLog());
		} 
		else 
			throw new Exception(GHMessages.ISO8583ContentExpander_NoRootElementName);
	}
	
	public ISO8583Bitmap resolveBitmap(Source source, ExpandContext context) throws Exception {
		if (source.getSchemaRoot() != null) {
			Schema schema = source.getSchemaRoot().getSchema();
			String bitmapString = schema.getProperty(source.getSchemaRoot().getName()+".ISO8583Bitmap");
			ISO8583Bitmap bitmap = new ISO8583Bitmap();
			return bitmap.restore(bitmapString);
		} 
		else 
			throw new Exception(GHMessages.ISO8583ContentExpander_NoRootElementName);
	}
	
	@Override
	public Schema resolveSchema(Source source, ExpandContext context) throws Exception {
		if (source.getSchemaRoot() != null) {
			return source.getSchemaRoot().getSchema();
		} else {
			throw new Exception(GHMessages.ISO8583ContentExpander_NoMessageSchema);
		}
	}

	@Override
	public ExpandResult expand(Source source, ExpandContext context, NodeFactory nodeFactory) throws Exception {
		try {			
			IDFDLGrammar grammar = resolveGrammar(source, context);
			
			DFDLProcessorFactory factory = new DFDLProcessorFactory();
			IDFDLParser parser = factory.createParser();
		    ErrorHandler errorHandler = new ErrorHandler( context.getUserFeedback(), context.getLog());
		    
			ISO8583DocHandler docHandler = new ISO8583DocHandler(source, context, nodeFactory, resolveSchema(source, context));
			
			parser.setGrammar(grammar);
			parser.setRootElement(resolveRootElementName(source, context), resolveRootElementNamespace(source, context));
		
			// DOC HANDLER
			parser.setDocumentHandler(docHandler);
			
			// ERROR HANDLER
			parser.setErrorHandler(errorHandler);
			
			// set the input, decoding the bitmap first if it needs converting
			ISO8583Bitmap bitmap = resolveBitmap(source, context);
			LowerCase outValue = new LowerCase();
			// With conversion on, the whole source is decoded into memory first and the parser
			// reads the converted bytes; outValue is filled in during decoding and used once
			// parsing is done.
			if (bitmap.getBitmapConvert() == 1) {   
				ByteBuffer result = bitmap.decode(source.asStream(), outValue);
				ByteArrayInputStream bainstream = new ByteArrayInputStream(result.get(result.length()));
				parser.setInputDocument(bainstream, false);
			}
			else {
				parser.setInputDocument(source.asStream(), false);
			}
			
			// set the configured or default encoding
			String encoding = source.getHints().getHint("encoding", "UTF-8");
			// The encoding hint, defaulting to UTF-8, is passed to the grammar as the DFDL
			// "encoding" variable rather than used to read the stream here.
			parser.setVariable("encoding", "http://www.ogf.org/dfdl/dfdl-1.0/",encoding);
			
			// trace listener that feeds parse errors to the error handler
			ErrorTracer idfdlUserTraceListener = new ErrorTracer();
			parser.addUserTraceListener(idfdlUserTraceListener);
			
			// The handler needs the tracer so parse errors it receives can be reported with the
			// trace detail.
			errorHandler.setErrorTracer(idfdlUserTraceListener);
			
			// do the parsing
			try {
				parser.parseAll();
			} finally {
				// Removed in finally so the listener is detached even when parseAll throws.
				parser.removeUserTraceListener(idfdlUserTraceListener);
			}
			
			ContainerNode root = docHandler.getRootNode();
		
			if (root == null) {
				throw new Exception(GHMessages.ISO8583ContentExpander_ParseFailUnknownRootElement);
			}

			// Must run after parsing, because outValue is only set while the bitmap is decoded;
			// with conversion off it records whatever outValue's default state reports.
			root.setFormattingProperty(BITMAP_CASE_PROPERTY, outValue.isLowerCase()?"1":"0");
			
			return new ExpandResult(root);
		} catch (Exception e){
			// The failure is logged and then rethrown, so callers still see the original
			// exception.
			context.getLog().logError(GHMessages.ISO8583ContentExpander_ParseFaile, new Object[]{e});
			throw e;
		}
	}

	@Override
	public CollapseResult collapse(Destination destination, CollapseContext context, ContainerNode node, Root root ) throws Exception {
		ISO8583Bitmap bitmap = this.resolveBitmap(destination, context, root);
		CollapseResult result = new CollapseResult();
		
		// find the schema grammar URI in the schema
		IDFDLGrammar grammar = resolveGrammar(destination, context, root);
		
		// create a serializer
		DFDLProcessorFactory factory = new DFDLProcessorFactory();
		
		CollapseErrorHandler errorHandler = new CollapseErrorHandler(result, context.getUserFeedback(), context.getLog());
		
		IDFDLSerializer serialiser = factory.createSerializer();
		
		// set the grammar
		serialiser.setGrammar(grammar);
		
		// set the output document
		ByteArrayOutputStream outStream = null;
		// With conversion on, the serialiser writes into a memory buffer, because the bitmap bytes
		// can only be encoded once the whole message has been produced.
		if (bitmap.getBitmapConvert() == 1) {
			outStream = new ByteArrayOutputStream();
			serialiser.setOutputDocument(outStream);
		}
		else {
			serialiser.setOutputDocument(destination.asStream());
		}
		
		// add the error handler
		serialiser.setErrorHandler(errorHandler);
		
		// set the configured or default encoding
		String encoding =  destination.getHints().getHint("encoding", "UTF-8");
		serialiser.setVariable("encoding", "http://www.ogf.org/dfdl/dfdl-1.0/", encoding);
		
		// start the document
		serialiser.startDocument("1.0", DFDLBOMType.UNDEFINED);

		// Must be built before writeNode, which inserts these group containers among the root's
		// children by their map key.
		Map<Integer,ContainerNode> bitmapNodes=restoreBitmapNodes(node, bitmap, root);
		writeNode( node,root,serialiser, errorHandler, result, bitmapNodes, bitmap, node);
		
		// end the document
		serialiser.endDocument();
		// encode the bitmap and copy the buffered output to the destination
		if (bitmap.getBitmapConvert() == 1) {
			// A missing property or any value other than "1" gives uppercase encoding, which
			// covers trees not produced by expand.
			String lowerCase = node.getFormattingProperty(BITMAP_CASE_PROPERTY);
			boolean bLower = false;
			if (lowerCase != null && lowerCase.equals("1")){
				bLower = true;
			}
			InputStream input=bitmap.encode(outStream, bLower);
			int c;
			// The encoded stream is copied one byte at a time to the destination; nothing reaches
			// the destination before serialisation has finished.
			while ((c = input.read()) != -1) {
				destination.asStream().write(c);
			}
		}
		
		return result;
	}
	
	/**
	 * recursively write the node tree, depth first
	 * @param node
	 * @param root
	 * @param serialiser 
	 * @param errorHandler 
	 * @param bitmapNodes 
	 * @throws DFDLException 
	 */
	protected void writeNode(Node node, Root root, IDFDLSerializer serialiser, CollapseErrorHandler errorHandler, CollapseResult result,  Map<Integer, ContainerNode> bitmapNodes, ISO8583Bitmap bitmap, Node rootNode) throws DFDLException {
		if (node == null)
			return;
			
		errorHandler.aboutToSerialise(node);
		
		// work out the namespace
		String namespace = null;
		Field field = node.getField();
		if (field != null) {
			namespace = field.getNamespace();
		}
		// A non-null root always wins, so the root's namespace replaces the field's own namespace
		// for every element written.
		if (root != null) {
			namespace = root.getNamespace();
		}
		
		if (field != null && field.getType() instanceof SimpleType) {
			// handle simple type. all unpopulated elements get a sample value from the bitmap.
			
			Object value = null;
			if (node instanceof LeafNode){
				LeafNode leaf= (LeafNode)node;
				value = leaf.getValue();
			}
			// Only a missing value is replaced by the bitmap's sample value; a value the bitmap
			// has no sample for stays null and is written as nil.
			if (value == null){ //generate sample value if the the value is not set from GUI.
				value = bitmap.getSampleValue(node.getName());
			}
			
			if (value != null){
				// A schema property named after the field marks a separately written length prefix
				// element. Its value is the schema's fixed length when one is defined; otherwise
				// it is the length of the value's string form, for example 4 for "1234".
				String lengthDefinition = root.getSchema().getProperty(field.getName());
				if (lengthDefinition != null) {
					serialiser.startElement(lengthDefinition,namespace);
					String fixedLength = root.getSchema().getProperty(lengthDefinition);
					if (!ISO8583SchemaProvider.ISO8583_LENGTH_DEFINITION_UNDEFINED_IN_SCHEMA.equals(fixedLength)) {
						serialiser.elementValue(fixedLength);
					} else {
						serialiser.elementValue(value.toString().length());
					}
					serialiser.endElement();
				} 
			}
			
			serialiser.startElement(node.getName(),namespace);
			
			if ( value == null) {
				serialiser.elementNilValue();
			} else if (value instanceof String) {
				// A positive fixed length pads or cuts the string to that width: with len 5, "AB"
				// becomes "AB   " and "ABCDEFG" becomes "ABCDE". Zero or less writes the string
				// unchanged.
				int len = bitmap.getFixedLength(node.getName());
					
				if (len > 0) {
					String str = (String)value+" ".repeat(len);
					str = str.substring(0,len);  
					serialiser.elementValue(str);
				}else
					serialiser.elementValue((String)value);
			} else if (value instanceof Integer) {
				serialiser.elementValue(((Integer) value).intValue());
			} else if (value instanceof Long) {
				serialiser.elementValue(((Long) value).longValue());
			} else if (value instanceof Short) {
				serialiser.elementValue(((Short) value).shortValue());
			} else if (value instanceof Boolean) {
				serialiser.elementValue(((Boolean) value).booleanValue());
			} else if (value instanceof Float) {
				serialiser.elementValue(((Float) value).floatValue());
			} else if (value instanceof Double) {
				serialiser.elementValue(((Double) value).doubleValue());
			} else if (value instanceof byte[]) {
				serialiser.elementValue((byte[]) value);
			} else if (value instanceof Byte) {
				serialiser.elementValue(((Byte) value).byteValue());
			} else if (value instanceof BigDecimal) {
				serialiser.elementValue((BigDecimal) value);
			} else if (value instanceof BigInteger) {
				serialiser.elementValue((BigInteger) value);
			} else if (value instanceof Date) {
				if(df != null){
					Date d = (Date) value;
					GregorianCalendar g = new GregorianCalendar();
					g.setTime(d);
					XMLGregorianCalendar xmlg = df.newXMLGregorianCalendar(g);
					
					serialiser.elementValue(xmlg);
				}
				else{
					result.addFailedNode(node);
				}
			} else if (value instanceof XMLGregorianCalendar) {
					serialiser.elementValue((XMLGregorianCalendar) value);
			} else {
				// Types with no matching elementValue overload are logged and recorded as failed,
				// but the element is still started and ended with no value.
				String message = MessageFormat.format(GHMessages.ISO8583ContentExpander_SerializeUnknownObject, new Object[] {value.getClass().getName(), value.toString() });
				log.log(Level.SEVERE, message);
				result.addFailedNode(node);
			}
		} else if (node instanceof ContainerNode) {
			serialiser.startElement(node.getName(),namespace);

			// depth first serialisation of child nodes
			Iterator<Node> children = ((ContainerNode) node).getChildren().iterator();
			
			//the index in dfdl schema/Asn. 
			int i=0; 
			ContainerNode bitmaskNode = null;
			while (children.hasNext()) { 
				// i counts output positions, not children. When a bitmap group container is
				// registered for position i, it is written in place of the next child, which moves
				// to position i+1. Only the top-level call receives bitmapNodes; recursive calls
				// pass null, so groups are inserted only directly under the node passed to
				// collapse.
				bitmaskNode = bitmapNodes!=null?bitmapNodes.get(i):null;
				if (bitmaskNode != null){
					writeNode(bitmaskNode, root,serialiser, errorHandler,result, null, bitmap, rootNode);
				}
				else {
					// The child iterator advances only here, so every child is still written once,
					// after any groups placed before it. For example, children A and B with a
					// group at 0 are written as group, A, B.
					Node child = children.next();
					writeNode(child, root,serialiser, errorHandler, result, null, bitmap, rootNode);
				}
				i++;
			}
			
			// Groups whose position is at or past the last written position come after all the
			// children, because the loop above ends as soon as the children run out.
			if (bitmapNodes != null){
				for (int j=0; j< bitmapNodes.size();j++){
					int groupIndex = (Integer) bitmapNodes.keySet().toArray()[j];
					if (i <= groupIndex){
						bitmaskNode = bitmapNodes.get(groupIndex);
						writeNode(bitmaskNode, root,serialiser, errorHandler,result, null, bitmap, rootNode);
					}			
				}
			}
		} 
		
		serialiser.endElement();
	}
	
	/*
	 *  restore the bitmask node to containers for doing serialization
	 * 
	 */
	private Map<Integer, ContainerNode> restoreBitmapNodes(ContainerNode rootNode, ISO8583Bitmap bitmap, Root root){
		//build ISO8583 bitmap data model
		ISO8583BitmapData  bitmapData= new ISO8583BitmapData(bitmap);
		// Sets a bit for each child that belongs to a bitmap group, and also sets the group's own
		// bit in its parent group. Only the mandatory group and groups that have a present field
		// get a BitSet, so group index i counts only those groups.
		bitmapData.buildBitmapData(rootNode);
		VisitableNodeFactory nodeFactory = new VisitableNodeFactory();

		Map<Integer,ContainerNode> bitmapNodes=new HashMap<Integer,ContainerNode>();
		for (int i=0; i<bitmapData.getGroupNum(); i++) {
			String grpName=bitmapData.getGroupName(i);
			ContainerNode bitmapGrpNode=nodeFactory.createContainer(grpName, null);
			Schema schema=root.getSchema();
			// Groups with no "bitmaskfield." type property, or whose type is not found in the
			// schema, get no container and are left out of the output.
			String grpNameType = schema.getProperty("bitmaskfield."+grpName);
			if (grpNameType != null){
				ComplexType bitsetType = root.getSchema().getComplexType(null, grpNameType);
				if (bitsetType != null) {
					for (int j=0; j<ISO8583Bitmap.GROUP_BIT_NUM; j++){
						// Bit names count from 1 but values are read from zero-based indexes. With
						// a group width of 64, group 1, j=0 looks up the field "Bit065" (1000+65
						// gives "1065", trimmed to "065") and reads bit 64, which is bit 0 of the
						// second group.
						String bitName=bitmapData.getBitmaskName(i*ISO8583Bitmap.GROUP_BIT_NUM+j+1);
						Field field = bitsetType.getField(null,bitName);
						if (field !=null){
							// Only bits that have a matching field in the group's type become
							// leaves, so the leaf values follow the type's own Bit fields.
							LeafNode node=nodeFactory.createLeaf(field, bitmapData.getBitmaskValue(i*ISO8583Bitmap.GROUP_BIT_NUM+j));
							bitmapGrpNode.getChildren().add(node);
						}				
					}
					// Keyed by the group's child position under the root, taken from the bitmap's
					// group index map; writeNode uses this key to place the container.
					bitmapNodes.put(bitmapData.getGrpNodeIndex(i), bitmapGrpNode);
				}
			}	
		}
		return bitmapNodes;
	}
}
