/*
 * Builds a rit schema from an XSD message definition annotated with DFDL and custom ISO 8583
 * attributes. build first asks the grammar cache for a grammar and stops if it gets none. It then
 * loads the XSD and collects every schema reachable through include and import directives with
 * XSDSchemaFinder, and XSDTypeMapper registers a complex type builder per complex type definition
 * and collects docRoot elements. Only after that mapping is complete does build run one
 * XSDFieldWalker per complex type, because walkers look up field types in the finished map. The
 * walkers share one ISO8583Bitmap, which is serialized at the end under a key built from
 * m_rootName, which the mapper sets.
 */
package com.talnoro.iso8583;

import com.talnoro.utils.StringUtils;
import com.ibm.dfdl.grammar.IDFDLGrammar;
import com.ibm.rational.rit.spi.common.type.JavaTypes;
import com.ibm.rational.rit.spi.common.type.TypeReference;
import com.ibm.rational.rit.spi.schema.ComplexTypeBuilder;
import com.ibm.rational.rit.spi.schema.FieldBuilder;
import com.ibm.rational.rit.spi.schema.FieldChoiceBuilder;
import com.ibm.rational.rit.spi.schema.SchemaBuilder;
import com.ibm.rational.rit.spi.schema.SchemaContext;
import com.ibm.rational.rit.spi.schema.uri.URISchemaProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDCompositor;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDModelGroupDefinition;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaDirective;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.eclipse.xsd.util.XSDSwitch;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class ISO8583SchemaProvider implements URISchemaProvider {

	/**
	 * Namespace under which the custom attributes (bitmask, lengthDefinitionFor and the bitmap
	 * settings) are read from schema elements.
	 */
	public static final String ISO8583_PACKAGE_NAME = "com.ibm.rational.rit.iso8583";

	public static final String ISO8583_BITMASK = "bitmask";
	/**
	 * Prefix of the builder property recorded for a bitmask element, e.g. element Bitmap1 gives
	 * key "bitmaskfield.Bitmap1" with the element's type name as value.
	 */
	public static final String ISO8583_BITMASKFIELD = "bitmaskfield.";

	/**
	 * A bitmask element whose name contains this substring is also registered with the bitmap as a
	 * group name together with its position.
	 */
	public static final String ISO8583_BITMAP = "Bitmap";
	public static final String ISO8583_BITPREFIX = "Bit";
	/**
	 * Appended to the root name to form the property key of the serialized bitmap, e.g. root "Msg"
	 * gives "Msg.ISO8583Bitmap".
	 */
	public static final String ISO8583_BITMAP_PROPERTY = ".ISO8583Bitmap";
	/**
	 * These attribute names are read from referenced model group definitions; most are parsed as
	 * int, extraEncoding is kept as a string, and padString and terminator are passed on as bytes.
	 */
	public static final String ISO8583_BITMAP_PREFIX_LEN = "prefixLength";
	public static final String ISO8583_BITMAP_PREFIX_LEN_MODE = "prefixLengthMode";
	public static final String ISO8583_BITMAP_PREFIX_LEN_INCLUDED = "prefixLengthIncluded";
	public static final String ISO8583_BITMAP_ENCODING = "extraEncoding";
	public static final String ISO8583_ENCODING_OFFSET = "encodingOffset";
	public static final String ISO8583_BITMAP_CONVERT = "bitmapConvert";
	public static final String ISO8583_BITMAP_LOWERCASE = "bitmapLowercase";
	public static final String ISO8583_PAD_TYPE = "padType";
	public static final String ISO8583_PAD_STRING = "padString";
	public static final String ISO8583_TERMINATE_TYPE = "terminateType";
	public static final String ISO8583_TERMINATOR = "terminator";
	/**
	 * Value recorded for a length-defining element that has no fixed attribute; a field linked to
	 * such an element is typed as String.
	 */
	public static final String ISO8583_LENGTH_DEFINITION_FOR = "lengthDefinitionFor";
	public static final String ISO8583_LENGTH_DEFINITION_UNDEFINED_IN_SCHEMA = "0";

	public static final int ISO8583_Pad_None = 0;
	public static final int ISO8583_Pad_Always = 1;
	public static final int ISO8583_Pad_Even = 2;
	public static final int ISO8583_Pad_Odd = 3;
	public static final int ISO8583_Pad_REQ = 4;
	public static final int ISO8583_Pad_RESP = 5;

	public static final int ISO8583_Term_None = 0;
	public static final int ISO8583_Term_HEX = 1;
	
	/**
	 * For each complex type found in the schema associate it with
	 * an rit equivalent so that when we encounter field declarations
	 * we can determine the field's type.
	 */
	private class XSDTypeMapper extends XSDSwitch<Boolean> {

		private final SchemaBuilder builder;
		/**
		 * Each definition gets exactly one builder; the containsKey check keeps a second complex
		 * type from being added when the same definition is reached again.
		 */
		private final Map<XSDComplexTypeDefinition, ComplexTypeBuilder> typeBuilders = new HashMap<XSDComplexTypeDefinition, ComplexTypeBuilder>();
		/**
		 * Holds only elements that isMessage accepts as docRoot, in visit order.
		 */
		private final List<XSDElementDeclaration> globalElements = new ArrayList<XSDElementDeclaration>();
		/**
		 * Numbers complex types left without any name, giving AnonymousType0, AnonymousType1 and
		 * so on.
		 */
		private int anonTypeCount = 0;

		XSDTypeMapper(SchemaBuilder builder) {
			this.builder = builder;
		}

		public List<XSDElementDeclaration> getMessages() {
			return globalElements;
		}

		public Map<XSDComplexTypeDefinition, ComplexTypeBuilder> getTypeBuilders() {
			return typeBuilders;
		}

		@Override
		public Boolean caseXSDComplexTypeDefinition(
				XSDComplexTypeDefinition object) {
			// Walks up the containers to the nearest enclosing element declaration; if that
			// element is global or docRoot, the type takes the element's namespace and name, e.g.
			// an anonymous type inside global element Msg becomes complex type "Msg", and
			// m_rootName is overwritten, so the last such type visited wins.
			if (!typeBuilders.containsKey(object)) {
				String namespace = object.getTargetNamespace();
				String name = object.getName();
				EObject parent = object.eContainer();
				while (parent != null) {
					if (parent instanceof XSDElementDeclaration) {
						XSDElementDeclaration element = (XSDElementDeclaration) parent;
						if (element.isGlobal() || isMessage(element)) {
							namespace = element.getTargetNamespace();
							name = element.getName();
							m_rootName = name;
						}
						break;
					}
					parent = parent.eContainer();
				}
				if (name == null) {
					name = "AnonymousType" + anonTypeCount++;
				}
				ComplexTypeBuilder typeBuilder = builder
				.addComplexType(namespace, name);
				typeBuilders.put(object, typeBuilder);
			}
			// Returning null lets the switch fall through to defaultCase, so the children are
			// visited and nested anonymous types are mapped too.
			return null;
		}

		@Override
		public Boolean caseXSDElementDeclaration(XSDElementDeclaration object) {
			if (isMessage(object)) {
				globalElements.add(object);
			}
			// Null again falls through to defaultCase, so the element's inline type is still
			// reached.
			return null;
		}

		@Override
		public Boolean defaultCase(EObject object) {
			// Recursing into every contained child walks the whole containment tree of each
			// schema.
			for (EObject content : object.eContents()) {
				doSwitch(content);
			}
			return true;
		}

	}

	/**
	 * As the schema may reference types/elements defined in other includes and
	 * imports, trawl the schema file for the directives and follow them
	 * collecting any schema file we come across along the way as we may need
	 * to superimpose their types on top of one another.
	 */
	private class XSDSchemaFinder extends XSDSwitch<Boolean> {

		private final Set<XSDSchema> schemas = new HashSet<XSDSchema>();

		public Set<XSDSchema> getSchemas() {
			return schemas;
		}

		@Override
		public Boolean caseXSDSchema(XSDSchema object) {
			// The first visit returns null so defaultCase walks the schema's contents; a repeat
			// visit returns true and stops, which ends cycles between schemas that import each
			// other.
			if (schemas.add(object)) {
				return null;
			}
			return true;
		}

		@Override
		public Boolean caseXSDSchemaDirective(XSDSchemaDirective object) {
			// An unresolved directive yields null and is skipped; true keeps the directive's own
			// contents from being walked.
			XSDSchema target = object.getResolvedSchema();
			if (target != null) {
				doSwitch(target);
			}
			return true;
		}

		@Override
		public Boolean defaultCase(EObject object) {
			for (EObject content : object.eContents()) {
				doSwitch(content);
			}
			return true;
		}

	}	

	/**
	 * This walker is created for every complex type and needs to traverse the
	 * model building the list of fields that define it.
	 */
	private class XSDFieldWalker extends XSDSwitch<Boolean> {

		/**
		 * Unqualified attribute whose value is stored as the length of a length-defining element.
		 */
		private static final String FIXED = "fixed";
		/**
		 * Separates the input and output values in bitmapLowercase, e.g. "1,0".
		 */
		private static final String COMMA = ",";
		private final ComplexTypeBuilder typeBuilder;
		private final Map<XSDComplexTypeDefinition, ComplexTypeBuilder> typeBuilders;
		private final ISO8583Bitmap bitmap;
		/**
		 * Non-null only while inside a choice group; elements then become choice fields instead of
		 * type fields, and the bitmap and length handling below is skipped.
		 */
		private FieldChoiceBuilder choiceBuilder;
		private final SchemaBuilder builder;
		/**
		 * Maps the name of a field whose length is defined by another field
		 * to the name of that length-defining field.
		 */
		private final Map<String, String> elementsWithPrefixLengthDefinition = new HashMap<String, String>();
		
		/**
		 * A map to save the length of each length-defining field based on its xsd definition,
		 * or "0" when the schema does not define one.
		 */
		private final Map<String, String> prefixLengths = new HashMap<String, String>();
		/**
		 * Counts element declarations this walker visits, in document order, starting at 0.
		 */
		private int index;

		XSDFieldWalker(ComplexTypeBuilder typeBuilder,
				Map<XSDComplexTypeDefinition, ComplexTypeBuilder> typeBuilders,
				ISO8583Bitmap bitmap,
				SchemaBuilder builder) {
			this.index = 0;
            this.typeBuilder = typeBuilder;
            this.typeBuilders = typeBuilders;
            this.bitmap = bitmap;
            this.builder = builder;
        }
		
		@Override
		public Boolean caseXSDElementDeclaration(XSDElementDeclaration elementDeclaration) {
			// elementIndex keeps the zero-based position before the increment; index afterwards
			// equals the number of elements seen so far.
			int elementIndex = index++; 
			// A reference (ref=) is resolved to its target, so type, name and namespace come from
			// the referenced global declaration.
			XSDElementDeclaration resolved = elementDeclaration.getResolvedElementDeclaration();
			XSDTypeDefinition type = resolved.getType();
			TypeReference ritType = resolveType(type, typeBuilders);
			String namespace = resolved.getTargetNamespace();
			String name = resolved.getName();
			FieldBuilder field = null;
			if (choiceBuilder != null) {
				// build a field on the choice builder rather than the type builder if applicable
				field = choiceBuilder.addField(namespace, name, ritType);
			} else {
		    	// map an occursCount that refers to another field by path
		    	String ref = resolved.getElement().getAttributeNS("http://www.ogf.org/dfdl/dfdl-1.0/", "occursCount");
		    	// Only path expressions without spaces and with at least four segments are mapped;
		    	// e.g. "{/Msg/Header/Count}" splits into "{", "Msg", "Header", "Count}", joins as
		    	// "Header/Count}" and drops the final character to give "Header/Count".
		    	if (ref != null && ref.contains("/") && !ref.contains(" ")) {
		    		String[] mappedFields = ref.split("/");
		    		if (mappedFields.length >= 4) {
		    			String mappedName = mappedFields[2] + "/" + mappedFields[3];
		    			bitmap.addOccurenceMap(name, mappedName.substring(0, mappedName.length() -1));
		    		}
		    	}
		    	// Only fields resolved to String record a fixed length, matched case-insensitively
		    	// on the type name.
		    	if (ritType.getName().equalsIgnoreCase("String")) 
		    	{
		    		ref = resolved.getElement().getAttributeNS("http://www.ogf.org/dfdl/dfdl-1.0/", "length");
		    		String lengthUnits = resolved.getElement().getAttributeNS("http://www.ogf.org/dfdl/dfdl-1.0/", "lengthUnits");
		    				
		    		// A numeric length in characters is recorded as is, while one in bytes is
		    		// recorded doubled, e.g. 4 bytes gives 8; a non-numeric length such as an
		    		// expression is ignored.
		    		if (ref != null)  {
						int len;
						try {
							len = Integer.parseInt(ref);
							if (lengthUnits.equalsIgnoreCase("characters")) {
								bitmap.addFixedLength(name, len);
							} else if (lengthUnits.equalsIgnoreCase("bytes")) {
								bitmap.addFixedLength(name, len * 2);
							}
						} catch (NumberFormatException e) {
							// do nothing
						}
			    	}
		    	}
				
				
				// The length definer must appear earlier in this same complex type, since the two
				// maps are filled further down only when it is visited; a field whose definer has
				// no fixed length is forced to String.
				if ( elementsWithPrefixLengthDefinition.get(name)!= null && ISO8583_LENGTH_DEFINITION_UNDEFINED_IN_SCHEMA.equals(prefixLengths.get(elementsWithPrefixLengthDefinition.get(name))))
				{
					ritType = JavaTypes.STRING;
				}
				// Boolean.valueOf accepts "true" in any case; a bitmask element adds no field, and
				// returning null skips the occurs and default handling below.
				String sBitmask = resolved.getElement().getAttributeNS(ISO8583_PACKAGE_NAME, ISO8583_BITMASK);
				if (Boolean.valueOf(sBitmask)) {
					builder.setProperty(ISO8583_BITMASKFIELD + name, type.getName());
					if (name.indexOf(ISO8583_BITMAP) != -1) {
						bitmap.addGrpName(name, elementIndex);
					}
					return null;
				}
				field = typeBuilder.addField(namespace, name, ritType);				
				// Names the field whose length this element supplies.
				String definitionFor = resolved.getElement().getAttributeNS(ISO8583_PACKAGE_NAME, ISO8583_LENGTH_DEFINITION_FOR);
				// The fixed attribute is unqualified, whatever the schema's target namespace.
				String fixedLength = resolved.getElement().getAttributeNS(null, FIXED);
				
				// E.g. element LenPAN with lengthDefinitionFor "PAN" and fixed "2" sets properties
				// PAN=LenPAN and LenPAN=2; without fixed, LenPAN=0.
				if (!StringUtils.isEmptyOrNull(definitionFor))
				{
					// the key is the field whose length is defined by this field
					builder.setProperty(definitionFor, name);
					elementsWithPrefixLengthDefinition.put(definitionFor, name);
					if (StringUtils.isEmptyOrNull(fixedLength))
					{
						builder.setProperty(name, ISO8583_LENGTH_DEFINITION_UNDEFINED_IN_SCHEMA);
						prefixLengths.put(name, ISO8583_LENGTH_DEFINITION_UNDEFINED_IN_SCHEMA);
					}
					else
					{
						builder.setProperty(name, fixedLength);
						prefixLengths.put(name, fixedLength);
					}
				}
			}
			// sampleValue serves as the default when the element has no default or fixed value,
			// and a numeric one marks a mandatory field below.
			String sampleValue = resolved.getElement().getAttributeNS("http://www.ibm.com/dfdl/extensions", "sampleValue");
			// Global declarations have no owning particle, so occurs are set only for local ones.
			if (!elementDeclaration.isGlobal()) {
				// Look to the particle attached to this local declaration
				// to find the min and max occurs.
				XSDParticle particle = (XSDParticle) elementDeclaration
				.getContainer();
				// An explicit minOccurs, even 1, never registers a mandatory field; only an absent
				// one does, e.g. sampleValue "100" calls addMandatoryField with 100, while "abc"
				// is ignored.
				if (particle.isSetMinOccurs()) {
					int min = particle.getMinOccurs();
					field.minOccurs(min);
				} else {
					field.minOccurs(1);
					if (sampleValue != null) {
						try {
							int iValue = Integer.parseInt(sampleValue);
							bitmap.addMandatoryField(index, name, iValue);
						} catch (NumberFormatException e) {
							// do nothing
						}
					}
				}
				// Absent maxOccurs becomes 1, the XSD default.
				if (particle.isSetMaxOccurs()) {
					int max = particle.getMaxOccurs();
					field.maxOccurs(max);
				} else {
					field.maxOccurs(1);
				}
			}
			// Check for default or fixed value
			String defaultValue = elementDeclaration.getLexicalValue();
			if (defaultValue != null) {
				field.defaultValue(defaultValue);
			} else if (sampleValue != null) {
				field.defaultValue(sampleValue);
			}
			// Returning true stops the switch, so the element's own inline type is not walked
			// here; build gives that type its own walker.
			return true;
		}

		@Override
		public Boolean caseXSDModelGroupDefinition(XSDModelGroupDefinition object) {
			// Only group references are handled: the referenced group's content is walked so its
			// fields join this type, and the bitmap settings come from the referenced definition's
			// element.
			XSDModelGroupDefinition resolved = object.getResolvedModelGroupDefinition();
			if (resolved != null && object != resolved) {
				doSwitch(resolved);

				/*
				 * Check group name and set up the related parameters here.
				 */
				String extraEncoding = resolved.getElement().
				getAttributeNS(ISO8583_PACKAGE_NAME, ISO8583_BITMAP_ENCODING);
				// Each setting follows the same rule: an absent or empty attribute is skipped, a
				// non-numeric value is silently ignored, and a later group reference overwrites
				// what an earlier one set.
				if (extraEncoding != null && extraEncoding.length() > 0) {
					bitmap.setEncoding(extraEncoding);
				}
				
				String bitmapConvert = resolved.getElement().
				getAttributeNS(ISO8583_PACKAGE_NAME, ISO8583_BITMAP_CONVERT);
				if (bitmapConvert != null && bitmapConvert.length() > 0) {
					try {
						int needConvert = Integer.parseInt(bitmapConvert);	
						bitmap.setBitmapConvert(needConvert);
					} catch (NumberFormatException e) {
						// do nothing
					}
				}
				
				String bitmapLowercase = resolved.getElement().
				getAttributeNS(ISO8583_PACKAGE_NAME, ISO8583_BITMAP_LOWERCASE);
				if (bitmapLowercase != null && bitmapLowercase.length() > 0) {
					try {
						// "1" sets both input and output; "1,0" sets input 1 and output 0; parts
						// after the second are ignored; if the second part is not numeric, input
						// is already set and output stays unchanged.
						String[] cases = bitmapLowercase.split(COMMA);
						if (cases.length == 1) {
							int lowerCase = Integer.parseInt(cases[0]);	
							bitmap.setInputBitmapLowercase(lowerCase);
							bitmap.setOutputBitmapLowercase(lowerCase);
						} else {
							bitmap.setInputBitmapLowercase(Integer.parseInt(cases[0]));
							bitmap.setOutputBitmapLowercase(Integer.parseInt(cases[1]));
						}
					} catch (NumberFormatException e) {
						// do nothing
					}
				}
				
				String encodingOffset = resolved.getElement().
				getAttributeNS(ISO8583_PACKAGE_NAME, ISO8583_ENCODING_OFFSET);
				if (encodingOffset != null && encodingOffset.length() > 0) {
					try {
						int length = Integer.parseInt(encodingOffset);	
						bitmap.setEncodingOffset(length);
					} catch (NumberFormatException e) {
						// do nothing
					}
				}
						
				String prefixLength = resolved.getElement().
				getAttributeNS(ISO8583_PACKAGE_NAME, ISO8583_BITMAP_PREFIX_LEN);
				if (prefixLength != null && prefixLength.length() > 0) {				
					try {			
						int length = Integer.parseInt(prefixLength);	
						bitmap.setPrefixLength(length);
					} catch (NumberFormatException e) {
						// do nothing
					}
				}
				
				String prefixLengthMode = resolved.getElement().
				getAttributeNS(ISO8583_PACKAGE_NAME, ISO8583_BITMAP_PREFIX_LEN_MODE);
				if (prefixLengthMode != null && prefixLengthMode.length() > 0) {
					try {
						int lengthMode = Integer.parseInt(prefixLengthMode);	
						bitmap.setPrefixLengthMode(lengthMode);
					} catch (NumberFormatException e) {
						// do nothing
					}
				}
				
				String prefixLengthIncluded = resolved.getElement().
				getAttributeNS(ISO8583_PACKAGE_NAME, ISO8583_BITMAP_PREFIX_LEN_INCLUDED);
				if (prefixLengthIncluded != null && prefixLengthIncluded.length() > 0) {
					try {
						int lengthIncluded = Integer.parseInt(prefixLengthIncluded);	
						bitmap.setPrefixLengthIncluded(lengthIncluded);
					} catch (NumberFormatException e) {
						// do nothing
					}
				}
				
				String strPadType = resolved.getElement().getAttributeNS(ISO8583_PACKAGE_NAME, ISO8583_PAD_TYPE);	
				if (strPadType != null && strPadType.length() > 0) {
					try {			
						int nType = Integer.parseInt(strPadType);	
						bitmap.setPadType(nType);
					} catch (NumberFormatException e) {
						// do nothing
					}
				}
				String strPadString = resolved.getElement().getAttributeNS(ISO8583_PACKAGE_NAME, ISO8583_PAD_STRING);
				if (strPadString != null && strPadString.length() > 0) {
					// getBytes uses the platform default charset.
					bitmap.setPadString(strPadString.getBytes());
				}
				String strTerminateType = resolved.getElement().getAttributeNS(ISO8583_PACKAGE_NAME, ISO8583_TERMINATE_TYPE);	
				if (strTerminateType != null && strTerminateType.length() > 0) {
					try {			
						int nType = Integer.parseInt(strTerminateType);	
						bitmap.setTerminateType(nType);
					} catch (NumberFormatException e) {
						// do nothing
					}
				}
				String strTerminator = resolved.getElement().getAttributeNS(ISO8583_PACKAGE_NAME, ISO8583_TERMINATOR);
				if (strTerminator != null && strTerminator.length() > 0) {
					bitmap.setTerminator(strTerminator.getBytes());
				}																
				return true;
			}
			// Null sends a non-reference definition on to defaultCase, which walks its contents.
			return null;
		}

		@Override
		public Boolean caseXSDModelGroup(XSDModelGroup object) {
			// The outer choice is saved and restored in finally, so a sequence nested in a choice
			// sets choiceBuilder to null and sends its elements to the type, and the outer choice
			// resumes afterwards.
			FieldChoiceBuilder oldChoice = choiceBuilder;
			try {
				if (XSDCompositor.CHOICE_LITERAL == object.getCompositor()) {
					choiceBuilder = typeBuilder.addChoice();
					// just recover the min and max from the owning particle
					if (object.getContainer() instanceof XSDParticle) {
						// A choice's min and max come from its owning particle and default to 1
						// each when unset.
						XSDParticle particle = (XSDParticle) object.getContainer();
						if (particle.isSetMinOccurs()) {
							int min = particle.getMinOccurs();
							choiceBuilder.minOccurs(min);
						} else {
							choiceBuilder.minOccurs(1);
						}
						if (particle.isSetMaxOccurs()) {
							int max = particle.getMaxOccurs();
							choiceBuilder.maxOccurs(max);
						} else {
							choiceBuilder.maxOccurs(1);
						}
					}
				} else {
					choiceBuilder = null;
				}
				// Contents are particles; defaultCase reaches their elements and nested groups.
				for (EObject content : object.eContents()) {
					doSwitch(content);
				}
			} finally {
				choiceBuilder = oldChoice;
			}
			return true;
		}

		@Override
		public Boolean defaultCase(EObject object) {
			for (EObject content : object.eContents()) {
				doSwitch(content);
			}
			return true;
		}

	}

	/**
	 * Set by XSDTypeMapper to the name of the last complex type named after a global or docRoot
	 * element; if none is found, concatenation in build yields the key "null.ISO8583Bitmap".
	 */
	private String m_rootName = null;

	@Override
	public void build(URI source, SchemaBuilder builder, SchemaContext context) throws Exception {
		// A null grammar ends build with nothing added to the builder.
		IDFDLGrammar grammar = ISO8583GrammarCache.getCache().getGrammar(source, context.getUserFeedback(), context.getLog(), true); 
			
		if(grammar == null) {
			return;
		}	
		ISO8583Bitmap bitmap = new ISO8583Bitmap();
		// create a resource set
		ResourceSet resourceSet = new ResourceSetImpl();
		// Uses the text after the last dot in the path as the extension, e.g. "/defs/msg.xsd"
		// gives "xsd", or "iso8583" when there is no dot, so the XSD factory handles the resource.
		String extension = source.getPath();
		if (extension.contains(".")) {
			extension = extension.substring(extension.lastIndexOf(".") + 1); 
		} else {
			extension = "iso8583";
		}
		// register the appropriate resource factory to handle the XSD file
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
		.put(extension, new XSDResourceFactoryImpl());

		// load the resource
		XSDResourceImpl xsdResource = (XSDResourceImpl) resourceSet
		.getResource(org.eclipse.emf.common.util.URI.createURI(source.toString()),
				true);
		// The first content of an XSD resource is its XSDSchema root.
		XSDSchema schema = (XSDSchema) xsdResource.getContents().get(0);
		XSDSchemaFinder finder = new XSDSchemaFinder();
		finder.doSwitch(schema);
		Set<XSDSchema> schemas = finder.getSchemas();
		XSDTypeMapper mapper = new XSDTypeMapper(builder);
		// Every collected schema is mapped; set iteration order is not defined, so when several
		// types qualify, which one sets m_rootName does not follow schema order.
		for (XSDSchema s : schemas) {
			mapper.doSwitch(s);
		}

		Map<XSDComplexTypeDefinition, ComplexTypeBuilder> typeMap = mapper.getTypeBuilders();
		List<XSDElementDeclaration> messages = mapper.getMessages();
		// docRoot messages become roots only when their type has a builder, so a message of simple
		// type is skipped.
		for (XSDElementDeclaration msg : messages) {
			XSDTypeDefinition type = msg.getType();
			if (typeMap.containsKey(type)) {
				ComplexTypeBuilder typeBuilder = typeMap.get(type);
				typeBuilder.makeRoot();
			}
		}

		// need to create a walker for each complex type and give it the
		// builder for that
		// type and have it visit the children to get the fields.
		for (Map.Entry<XSDComplexTypeDefinition,ComplexTypeBuilder> entry : typeMap.entrySet()) {
			// All walkers share the bitmap and builder, but each walker's length maps are its own,
			// so a length definer and its field must sit in the same complex type.
			XSDFieldWalker walker = new XSDFieldWalker(entry.getValue(), typeMap, bitmap, builder);
			walker.doSwitch(entry.getKey());
		}
		// Fallback when there are no docRoot elements: each top-level element of the loaded schema
		// itself, not of included ones, whose type is complex becomes a root.
		if (messages.isEmpty()) {
			for (XSDElementDeclaration element : schema.getElementDeclarations()) {
				XSDTypeDefinition def = element.getType();
				ComplexTypeBuilder typeBuilder = typeMap.get(def);
				if(typeBuilder != null) {
					typeBuilder.makeRoot();
				}
			}			
		}
		// save the iso8583 bitmap definition in properties.
		builder.setProperty(m_rootName + ISO8583_BITMAP_PROPERTY, bitmap.serialize());
	}

	/**
	 * Get the rit type corresponding to a type of xsd schema
	 */
	private TypeReference resolveType(XSDTypeDefinition type,
			Map<XSDComplexTypeDefinition, ComplexTypeBuilder> typeBuilders) {
		// A complex type's builder serves as its type reference; anything else goes through the
		// simple type mapping.
		TypeReference ritType = (TypeReference) typeBuilders.get(type);
		if (ritType == null) {
			XSDSimpleTypeDefinition simpleType = type.getSimpleType();
			if (simpleType != null) {
				// Climbs base types up to the first built-in XSD type, e.g. a user restriction of
				// int resolves to "int" and gives JavaTypes.INT.
				while (!"http://www.w3.org/2001/XMLSchema".equals(simpleType
						.getTargetNamespace())) {
					simpleType = simpleType.getBaseTypeDefinition();
				}
				// Built-ins that are not listed, and hexBinary, yield STRING; unsigned types map
				// to a wider Java type, e.g. unsignedShort gives INT.
				String typeName = simpleType.getName();
				if ("string".equals(typeName)) {
					return JavaTypes.STRING;
				} else if ("boolean".equals(typeName)) {
					return JavaTypes.BOOLEAN;
				} else if ("decimal".equals(typeName)) {
					return JavaTypes.DECIMAL;
				} else if ("float".equals(typeName)) {
					return JavaTypes.FLOAT;
				} else if ("double".equals(typeName)) {
					return JavaTypes.DOUBLE;
				} else if ("duration".equals(typeName)) {
					return JavaTypes.STRING;
				} else if ("dateTime".equals(typeName)) {
					return JavaTypes.DATETIME;
				} else if ("time".equals(typeName)) {
					return JavaTypes.TIME;
				} else if ("date".equals(typeName)) {
					return JavaTypes.DATE;
				} else if ("gYearMonth".equals(typeName)) {
					return JavaTypes.STRING;
				} else if ("gYear".equals(typeName)) {
					return JavaTypes.STRING;
				} else if ("gMonthDay".equals(typeName)) {
					return JavaTypes.STRING;
				} else if ("gDay".equals(typeName)) {
					return JavaTypes.STRING;
				} else if ("gMonth".equals(typeName)) {
					return JavaTypes.STRING;
				} else if ("hexBinary".equals(typeName)) {
					return JavaTypes.STRING;
				} else if ("hexBinary".equals(typeName)) {
					return JavaTypes.BYTE_ARRAY;
				} else if ("base64Binary".equals(typeName)) {
					return JavaTypes.BYTE_ARRAY;
				} else if ("integer".equals(typeName)) {
					return JavaTypes.LONG;
				} else if ("nonPositiveInteger".equals(typeName)) {
					return JavaTypes.LONG;
				} else if ("negativeInteger".equals(typeName)) {
					return JavaTypes.LONG;
				} else if ("nonNegativeInteger".equals(typeName)) {
					return JavaTypes.LONG;
				} else if ("positiveInteger".equals(typeName)) {
					return JavaTypes.LONG;
				} else if ("long".equals(typeName)) {
					return JavaTypes.LONG;
				} else if ("unsignedLong".equals(typeName)) {
					return JavaTypes.LONG;
				} else if ("unsignedInt".equals(typeName)) {
					return JavaTypes.LONG;
				} else if ("int".equals(typeName)) {
					return JavaTypes.INT;
				} else if ("short".equals(typeName)) {
					return JavaTypes.SHORT;
				} else if ("byte".equals(typeName)) {
					return JavaTypes.BYTE;
				} else if ("unsignedShort".equals(typeName)) {
					return JavaTypes.INT;
				} else if ("unsignedByte".equals(typeName)) {
					return JavaTypes.SHORT;
				} 
				return JavaTypes.STRING;
			}
			// A type with no simple type, such as complex content without a builder, also defaults
			// to STRING.
			ritType = JavaTypes.STRING;
		}
		return ritType;
	}
	
	private boolean isMessage(XSDElementDeclaration element) {
		// A docRoot attribute in either of two extension namespaces marks a message; a declaration
		// without a DOM element never does.
		Element xmlElement = element.getElement();
		if (xmlElement != null) {
			Attr attr = xmlElement.getAttributeNodeNS("http://www.ibm.com/dfdl/extensions", "docRoot");
			if (attr != null && isXSDTrue(attr.getValue())) {
				return true;
			}
			attr = xmlElement.getAttributeNodeNS("http://www.ibm.com/schema/extensions", "docRoot");
			if (attr != null && isXSDTrue(attr.getValue())) {
				return true;
			}
		}
		return false;
	}

	private boolean isXSDTrue(String s) {
		// Exact, case-sensitive match, so only "true" or "1" count; "TRUE" or " true" do not.
		if ("true".equals(s)) {
			return true;
		} else if ("1".equals(s)) {
			return true;
		}
		return false;
	}
}
