/*
 * Checks ISO8583ContentExpander and ISO8583SchemaProvider through the TestSchemas helpers. It
 * covers importing a DFDL schema into a Schema model, with bitmap and length settings held as
 * schema properties, and expanding message bytes into a tree of fields with no bitmap or length
 * leaves. It also covers collapsing such a tree back into bytes with bitmaps rebuilt, and the
 * errors for a missing root, unwritable output, unknown elements and unset fields. The example
 * schema is built and registered once and shared, so tests that change a schema build a fresh one
 * with TestSchemas.build.
 */
package com.talnoro.iso8583;

import static com.talnoro.iso8583.ISO8583PacketiserTest.MESSAGE;
import static com.talnoro.iso8583.ISO8583PacketiserTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.dfdl.processor.exceptions.DFDLUserException;
import com.ibm.rational.rit.spi.common.schema.Schema;
import com.ibm.rational.rit.spi.common.tree.ContainerNode;
import com.ibm.rational.rit.spi.common.type.ComplexType;
import com.ibm.rational.rit.spi.common.type.Field;
import com.ibm.rational.rit.spi.common.type.JavaTypes;
import com.ibm.rational.rit.spi.content.Destination;
import com.ibm.rational.rit.spi.content.Source;
import com.ibm.rational.rit.spi.content.expand.CollapseResult;
import com.ibm.rational.rit.spibridge.common.VisitableNodeFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ISO8583ContentExpanderTest {
	/** MTI 0800, bits 1, 2 and 3 set and bit 70, F2 with its length, F3 padded, F70. */
	static final byte[] COLLAPSED = bytes("0800", new byte[] { (byte) 0xE0, 0, 0, 0, 0, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0, 0 },
			"100012345678" + "00    301");

	@Test
	public void importsTheSchemaModelAndBitmapSettings() throws Exception {
		Schema schema = TestSchemas.example();
		ComplexType message = schema.getRoot("ISO8583Msg").getType().asComplexType();
		// Bitmap groups are not fields of the message type; a schema property named after the
		// group points to their type instead.
		assertNull(message.getField(null, "PrimaryBitmap"));
		assertEquals("PrimaryBitmapType", schema.getProperty("bitmaskfield.PrimaryBitmap"));
		// The secondary group's type has one field for each of its 64 bits.
		assertEquals(64, schema.getComplexType(null, "SecondaryBitmapType").getFields().size());
		Field mti = message.getField(null, "MTI");
		assertSame(JavaTypes.STRING, mti.getType());
		assertEquals(1, mti.getMinOccurs());
		assertEquals("0800", mti.getDefaultValue());
		Field f2 = message.getField(null, "F2");
		assertSame(JavaTypes.STRING, f2.getType());
		assertEquals(0, f2.getMinOccurs());
		assertEquals(1, f2.getMaxOccurs());
		assertSame(JavaTypes.INT, message.getField(null, "F2_Len").getType());
		// F2's property names its length field, and that length field becomes an int field of its
		// own.
		assertEquals("F2_Len", schema.getProperty("F2"));
		assertEquals("0", schema.getProperty("F2_Len"));

		// The framing settings are stored serialised under the root name plus ".ISO8583Bitmap".
		ISO8583Bitmap bitmap = new ISO8583Bitmap().restore(schema.getProperty("ISO8583Msg.ISO8583Bitmap"));
		assertEquals(2, bitmap.getPrefixLength());
		assertEquals("UTF-8", bitmap.getEncoding());
		assertEquals(4, bitmap.getEncodingOffset());
		assertEquals(0, bitmap.getInputBitmapLowerCase());
		assertEquals(1, bitmap.getOutputBitmapLowerCase());
		assertEquals("PrimaryBitmap", bitmap.getMandatoryGroup());
		assertEquals("SecondaryBitmap", bitmap.getGroup("F70"));
		// The index counts from the first bit of the group: the secondary starts at bit 65, so bit
		// 70 has index 70 - 65 = 5.
		assertEquals(5, bitmap.getBitIndex("F70"));
		assertEquals(6, bitmap.getFixedLength("F3"));
		assertEquals(800, bitmap.getSampleValue("MTI"));

		// A schema with an occursCount expression and a choice checks how defaults, unbounded
		// repeats and choice members are imported.
		Schema choices = TestSchemas.build(TestSchemas.schemaFile("Choices", "<xs:element name=\"Choices\" dfdl:lengthKind=\"implicit\">"
				+ "<xs:complexType><xs:sequence><xs:element name=\"Count\" type=\"xs:int\" dfdl:length=\"1\" default=\"2\"/>"
				+ "<xs:element name=\"Item\" type=\"xs:string\" dfdl:length=\"1\" minOccurs=\"0\" maxOccurs=\"unbounded\""
				+ " dfdl:occursCountKind=\"expression\" dfdl:occursCount=\"{ ../Count }\"/><xs:choice>"
				+ "<xs:element name=\"A\" type=\"xs:string\" dfdl:length=\"1\" dfdl:initiator=\"A\"/>"
				+ "<xs:element name=\"B\" type=\"xs:string\" dfdl:length=\"1\" dfdl:initiator=\"B\"/>"
				+ "</xs:choice></xs:sequence></xs:complexType></xs:element>"));
		ComplexType type = choices.getRoot("Choices").getType().asComplexType();
		assertEquals("2", type.getField(null, "Count").getDefaultValue());
		// maxOccurs="unbounded" is imported as -1.
		assertEquals(-1, type.getField(null, "Item").getMaxOccurs());
		assertNull(type.getField(null, "Item").getChoice());
		// Both members of the xs:choice share one choice object, which must occur once; Item,
		// outside the choice, has none.
		assertSame(type.getField(null, "A").getChoice(), type.getField(null, "B").getChoice());
		assertEquals(1, type.getField(null, "A").getChoice().getMinOccurs());

		File lengths = TestSchemas.schemaFile("Lengths", "<xs:element name=\"Lengths\" dfdl:lengthKind=\"implicit\"><xs:complexType>"
				+ "<xs:sequence><xs:element name=\"Len\" type=\"xs:int\" dfdl:length=\"1\" fixed=\"5\" iso:lengthDefinitionFor=\"Val\""
				+ " xmlns:iso=\"com.ibm.rational.rit.iso8583\"/><xs:element name=\"Val\" type=\"xs:int\" dfdl:length=\"5\"/>"
				+ "</xs:sequence></xs:complexType></xs:element>");
		// Adding a target namespace with qualified elements makes fields findable only under
		// "urn:lengths".
		Files.writeString(lengths.toPath(), Files.readString(lengths.toPath()).replace("<xs:schema ",
				"<xs:schema targetNamespace=\"urn:lengths\" xmlns=\"urn:lengths\" elementFormDefault=\"qualified\" "));
		Schema namespaced = TestSchemas.build(lengths);
		// The length field's property takes its fixed value, here 5.
		assertEquals("5", namespaced.getProperty("Len"));
		assertSame(JavaTypes.INT, namespaced.getRoot("Lengths").getType().asComplexType().getField("urn:lengths", "Val").getType());
	}

	@Test
	public void expandsIntoATreeWithoutBitmapsAndWithLengthsFolded() throws Exception {
		ContainerNode root = TestSchemas.expand(TestSchemas.example(), MESSAGE);
		// Only the fields appear as leaves; the bitmaps that announced them are not in the tree.
		assertEquals("{MTI=0800, F3=000000, F11=123456, F70=301}", TestSchemas.values(root).toString());
		// The root records the case of the bitmaps it was expanded from in the BITMAP_LOWERCASE
		// formatting property.
		assertEquals("0", root.getFormattingProperty("BITMAP_LOWERCASE"));
		// F2's length prefix "10" is used to read F2 and does not become a leaf.
		assertEquals("0012345678", TestSchemas.values(TestSchemas.expand(TestSchemas.example(), COLLAPSED)).get("F2"));
	}

	@Test
	public void collapsesWithBitmapsRebuiltLengthWrittenAndFixedLengthPadded() throws Exception {
		Schema schema = TestSchemas.example();
		// MTI is left unset and F2_Len is not given; collapse writes the MTI default 0800,
		// computes the length "10", and pads F3 to 6 with spaces, so the result matches COLLAPSED.
		ContainerNode tree = TestSchemas.tree(schema, "MTI", null, "F2", "0012345678", "F3", "00", "F70", "301");
		byte[] collapsed = TestSchemas.collapse(schema, tree);
		assertArrayEquals(COLLAPSED, collapsed);
		assertEquals("{MTI=0800, F2=0012345678, F3=00    , F70=301}",
				TestSchemas.values(TestSchemas.expand(schema, collapsed)).toString());

		tree = TestSchemas.tree(schema, "MTI", "0210", "F3", "310000", "F39", "05");
		collapsed = TestSchemas.collapse(schema, tree);
		// 0x20 is bit 3 (F3), and 0x02 in the fifth byte is bit 39 (byte 5 covers bits 33 to 40).
		// Bit 1 is clear, so no secondary bitmap is written.
		assertArrayEquals(bytes("0210", new byte[] { 0x20, 0, 0, 0, 0x02, 0, 0, 0 }, "31000005"), collapsed);
		assertEquals(TestSchemas.values(tree), TestSchemas.values(TestSchemas.expand(schema, collapsed)));

		// Bitmap groups whose names come in the other hash order
		File dir = Files.createTempDirectory("renamed").toFile();
		// Copies both example files with the groups renamed. The bytes must still match COLLAPSED,
		// so the output does not depend on the order of the group names.
		for (String name : new String[] { "ISO8583Msg.xsd", "ISO8583Bitmaps.xsd" }) {
			Files.writeString(new File(dir, name).toPath(), Files.readString(new File("examples", name).toPath())
					.replace("PrimaryBitmap", "Bitmap1").replace("SecondaryBitmap", "Bitmap2"));
		}
		Schema renamed = TestSchemas.build(new File(dir, "ISO8583Msg.xsd"));
		assertArrayEquals(COLLAPSED, TestSchemas.collapse(renamed, TestSchemas.tree(renamed, "MTI", null, "F2", "0012345678", "F3", "00",
				"F70", "301")));
	}

	@Test
	public void collapsesAndExpandsHexBitmapsWithPrefixInTheTreesCase() throws Exception {
		// The schema is built fresh so that changing its settings leaves the shared example
		// untouched.
		Schema schema = TestSchemas.build(TestSchemas.EXAMPLE);
		ISO8583Bitmap bitmap = new ISO8583Bitmap().restore(schema.getProperty("ISO8583Msg.ISO8583Bitmap"));
		bitmap.setBitmapConvert(1);
		schema.setProperty("ISO8583Msg.ISO8583Bitmap", bitmap.serialize());
		ContainerNode tree = TestSchemas.tree(schema, "MTI", "0800", "F3", "000000", "F11", "123456", "F70", "301");
		tree.setFormattingProperty("BITMAP_LOWERCASE", "1");
		// With bitmap conversion on, the bitmaps are written as hex in the case the tree asks for,
		// lowercase here.
		byte[] collapsed = TestSchemas.collapse(schema, tree);
		// The binary prefix 51 counts the text after it: 4 for the MTI, 32 hex digits and 15 field
		// characters.
		assertArrayEquals(bytes(new byte[] { 0, 51 }, "0800a0200000000000000400000000000000000000123456301"), collapsed);
		ContainerNode expanded = TestSchemas.expand(schema, collapsed);
		assertEquals(TestSchemas.values(tree), TestSchemas.values(expanded));
		assertEquals("1", expanded.getFormattingProperty("BITMAP_LOWERCASE"));
		try {
			// Every write fails, and collapse passes the IOException up unchanged rather than
			// reporting a failed node.
			new ISO8583ContentExpander().collapse(new Destination(new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					throw new IOException("disk full");
				}
			}), TestSchemas.CONTEXT, tree, schema.getRoot("ISO8583Msg"));
			fail("a message that cannot be written is not collapsed");
		} catch (IOException e) {
			assertEquals("disk full", e.getMessage());
		}

		// F3 is removed from this schema's message type; bytes that still hold F3 then fail the
		// parse with an error naming it.
		message(schema).getFields().remove(message(schema).getField(null, "F3"));
		try {
			TestSchemas.expand(schema, collapsed);
			fail("an element with no field in the schema fails the parse");
		} catch (DFDLUserException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("F3"));
		}
	}

	private static ComplexType message(Schema schema) {
		return schema.getRoot("ISO8583Msg").getType().asComplexType();
	}

	@Test
	public void failsWithoutSchemaAndRecordsNodesThatCannotBeWritten() throws Exception {
		ISO8583ContentExpander expander = new ISO8583ContentExpander();
		try {
			// A source with no root fails at once with this message.
			expander.expand(new Source(null, new ByteArrayInputStream(MESSAGE)), TestSchemas.CONTEXT, new VisitableNodeFactory());
			fail("no schema root");
		} catch (Exception e) {
			assertEquals("No root element name is set", e.getMessage());
		}
		try {
			expander.collapse(new Destination(new ByteArrayOutputStream()), TestSchemas.CONTEXT, null, null);
			fail("no schema root");
		} catch (Exception e) {
			assertEquals("No schema is set for the root", e.getMessage());
		}

		Schema schema = TestSchemas.example();
		// F3 gets a value that cannot be written. Collapse does not throw; it lists that leaf, the
		// second child after MTI, as failed.
		ContainerNode tree = TestSchemas.tree(schema, "MTI", "0800", "F3", new Object(), "F70", "301");
		CollapseResult result = expander.collapse(new Destination(new ByteArrayOutputStream()), TestSchemas.CONTEXT, tree,
				schema.getRoot("ISO8583Msg"));
		assertEquals(Arrays.asList(tree.getChildren().get(1)), result.getFailedNodes());
	}

	@Test
	public void collapseErrorNamesTheFailedNodesPath() throws Exception {
		// A null value leaves F3 unset; the error ends with the path of the element that could not
		// be written.
		ContainerNode tree = TestSchemas.tree(TestSchemas.example(), "MTI", "0200", "F3", null, "F11", "000001");
		try {
			TestSchemas.collapse(TestSchemas.example(), tree);
			fail("an unset field that is not nillable stops the collapse");
		} catch (DFDLUserException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("(at ISO8583Msg/F3[1])"));
		}
	}
}
