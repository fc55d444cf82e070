/*
 * Checks that ISO8583Bitmap settings survive a serialise and restore round trip, and that
 * ISO8583BitmapData turns binary bitmap groups into hex text and back for only the groups whose
 * announcing bit is set. It also checks how length prefixes are read and written as binary or as
 * digits, and that ISO8583GrammarCache holds no grammar for a schema with errors. Each test builds
 * its own bitmap from the bitmap() helper, so the grammar cache singleton is the only state the
 * tests share.
 */
package com.talnoro.iso8583;

import static com.talnoro.iso8583.ISO8583PacketiserTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;

import org.junit.Test;

public class ISO8583BitmapTest {

	/**
	 * Sets one value of each kind that serialize writes. Group numbers 1 and 2 order the groups,
	 * and each occurrence map ties a group or field to the bit that announces it: the secondary
	 * group is present only when Bit001 of the primary is set, and F70 sits at Bit070 of the
	 * secondary.
	 */
	private static ISO8583Bitmap bitmap() {
		ISO8583Bitmap bitmap = new ISO8583Bitmap();
		bitmap.setPrefixLength(2);
		bitmap.setEncoding("UTF-8");
		bitmap.setEncodingOffset(4);
		bitmap.setOutputBitmapLowercase(1);
		bitmap.addGrpName("PrimaryBitmap", 1);
		bitmap.addGrpName("SecondaryBitmap", 2);
		bitmap.addOccurenceMap("SecondaryBitmap", "PrimaryBitmap/Bit001");
		bitmap.addOccurenceMap("F70", "SecondaryBitmap/Bit070");
		bitmap.addMandatoryField(1, "MTI", 800);
		bitmap.addFixedLength("F3", 6);
		bitmap.setPadType(1);
		// Pad and terminator are given as hex digit text; the first test reads them back as the
		// bytes 0x20 0x20 and 0x0A.
		bitmap.setPadString("2020".getBytes());
		bitmap.setTerminateType(1);
		bitmap.setTerminator("0A".getBytes());
		return bitmap;
	}

	@Test
	public void restoresWhatItSerialisedAndRefusesOtherVersionsAndNull() throws Exception {
		// Serialising the restored bitmap must give the same text, so every setting written is
		// also read back.
		String serialised = bitmap().serialize();
		ISO8583Bitmap restored = new ISO8583Bitmap().restore(serialised);
		assertEquals(serialised, restored.serialize());
		assertEquals("SecondaryBitmap", restored.getGroup("F70"));
		assertEquals(70, restored.getBitNumber("F70"));
		assertEquals(800, restored.getSampleValue("MTI"));
		assertEquals(6, restored.getFixedLength("F3"));
		assertArrayEquals(new byte[] { 0x20, 0x20 }, restored.getPadBytes());
		assertArrayEquals(new byte[] { 0x0A }, restored.getTerminatorBytes());

		assertNull(restored.restore(null));
		// Swapping the text before the first '|' for "1" makes restore refuse the whole string
		// with null, as it does for null.
		assertNull(restored.restore("1" + serialised.substring(serialised.indexOf('|'))));
		// A refused restore leaves the earlier settings of the object in place.
		assertEquals(serialised, restored.serialize());
	}

	@Test
	public void convertsOnlyThePresentBitmapGroupsToHex() {
		// 0x20 leaves bit 1 clear, so only the primary group follows the MTI, and its 8 bytes
		// become 16 uppercase hex digits.
		byte[] primaryOnly = bytes("0800", new byte[] { 0x20, 0, 0, 0, 0, 0, 0, (byte) 0xAB }, "123456");
		byte[] hex = bytes("0800", "20000000000000AB", "123456");
		assertArrayEquals(hex, new ISO8583BitmapData(bitmap()).encoding(primaryOnly, false, false));
		LowerCase lowerCase = new LowerCase();
		// The lowerCase holder records the case of the hex digits that were read; the uppercase
		// "AB" leaves it false.
		assertArrayEquals(primaryOnly, new ISO8583BitmapData(bitmap()).decoding(hex, lowerCase).get(primaryOnly.length));
		assertFalse(lowerCase.isLowerCase());

		// 0x80 sets bit 1, so the secondary group follows, and 0x04 in its first byte is bit 70
		// (0x80 is bit 65, so 0x04 is 65 + 5). Both groups become 32 hex digits.
		byte[] both = bytes("0800", new byte[] { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0, 0 }, "301");
		byte[] lowerHex = bytes("080080000000000000000400000000000000301");
		assertArrayEquals(lowerHex, new ISO8583BitmapData(bitmap()).encoding(both, true, true));
		assertArrayEquals(both, new ISO8583BitmapData(bitmap()).decoding(bytes("0800", "8000000000000000", "0400000000000000", "301"),
				lowerCase).get(both.length));

		// A third group, announced by Bit065, whose name comes before the secondary's in hash order
		ISO8583Bitmap three = bitmap();
		// The tertiary group is announced by Bit065, and 0x04 leaves that bit clear, so the hex
		// stays the same as with two groups.
		three.addGrpName("TertiaryBitmap", 3);
		three.addOccurenceMap("TertiaryBitmap", "SecondaryBitmap/Bit065");
		byte[] hexBoth = bytes("0800", "8000000000000000", "0400000000000000", "301");
		assertArrayEquals(hexBoth, new ISO8583BitmapData(three).encoding(both, false, false));
		assertArrayEquals(both, new ISO8583BitmapData(three).decoding(hexBoth, lowerCase).get(both.length));
		// Here 0x80 in the secondary's first byte sets Bit065, so a third 8-byte group follows,
		// and all three are decoded from 48 hex digits.
		byte[] all = bytes("0800", new byte[] { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0 },
				new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 }, "301");
		assertArrayEquals(all, new ISO8583BitmapData(three).decoding(bytes("0800", "8000000000000000", "8000000000000000",
				"0000000000000001", "301"), lowerCase).get(all.length));
	}

	@Test
	public void readsAndWritesLengthPrefixes() {
		ISO8583Bitmap bitmap = new ISO8583Bitmap();
		// A binary prefix is read big-endian: 0x01 * 256 + 0xF4 (244) = 500.
		assertEquals(500, bitmap.getBinFromBytes(new byte[] { 0x01, (byte) 0xF4 }));
		assertArrayEquals("0042".getBytes(), bitmap.getBytesFromNumberText(42, 4, "UTF-8"));
		// A number too wide for its digits keeps only its last four: 12345 gives "2345".
		assertArrayEquals("2345".getBytes(), bitmap.getBytesFromNumberText(12345, 4, "UTF-8"));
		assertEquals(42, bitmap.getTextFromBytes("0042".getBytes(), "UTF-8"));
		// Text that is not all digits reads as 0 instead of raising an error.
		assertEquals(0, bitmap.getTextFromBytes("00x2".getBytes(), "UTF-8"));
	}

	@Test
	public void grammarCacheKeepsNoGrammarWithSchemaErrors() throws Exception {
		String element = "<xs:element name=\"Tiny\" type=\"xs:string\" dfdl:length=\"LENGTH\"/>";
		// The length expression "{ 1 +" never closes, so the schema does not compile and
		// getGrammar returns null.
		File schema = TestSchemas.schemaFile("Tiny", element.replace("LENGTH", "{ 1 +"));
		URI uri = schema.toURI();
		ISO8583GrammarCache cache = ISO8583GrammarCache.getCache();
		assertNull(cache.getGrammar(uri, null, null, false));
		// schemaFile writes into a new temporary folder, and renameTo moves the file over the old
		// path, so the URI stays the same.
		TestSchemas.schemaFile("Tiny", element.replace("LENGTH", "1")).renameTo(schema);
		assertNotNull(cache.getGrammar(uri, null, null, false));
		TestSchemas.schemaFile("Tiny", element.replace("LENGTH", "{ 1 +")).renameTo(schema);
		// With the last argument false, the grammar built from the valid file is returned even
		// though the file is broken again; with true, the current errors give null.
		assertNotNull(cache.getGrammar(uri, null, null, false));
		assertNull(cache.getGrammar(uri, null, null, true));
		assertTrue(schema.delete());
	}
}
