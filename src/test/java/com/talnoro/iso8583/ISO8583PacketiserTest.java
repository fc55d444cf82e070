/*
 * Checks ISO8583Packetiser in both directions, with settings taken from the ISO8583Bitmap stored
 * in a registered schema. processBytes splits incoming bytes into messages, by length prefix or by
 * parsing, and hands each whole message to the listeners with its bitmaps back in binary.
 * prepareMessage frames an outgoing message with hex bitmaps, length prefix, pad and terminator.
 * Schemas are found in the registry filled by TestSchemas, so each test registers its schema
 * before it creates a packetiser; bytes, packetiser and collect are also used by the other tests
 * in the package.
 */
package com.talnoro.iso8583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnoro.a3.packetiser.Packetiser;
import com.talnoro.config.Config;
import com.ibm.rational.rit.spi.common.schema.Schema;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ISO8583PacketiserTest {
	/** MTI 0800, bits 1, 3, 11 and 70 set, then F3, F11 and F70. */
	static final byte[] MESSAGE = bytes("0800", new byte[] { (byte) 0xA0, 0x20, 0, 0, 0, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0, 0 },
			"000000123456301");
	/** The same with the bitmaps as hex text, as sent. */
	static final byte[] WIRE = bytes("0800A0200000000000000400000000000000000000123456301");

	/**
	 * Strings are written as US-ASCII; every other part must be a byte array.
	 */
	static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			out.writeBytes(part instanceof String ? ((String) part).getBytes(StandardCharsets.US_ASCII) : (byte[]) part);
		}
		return out.toByteArray();
	}

	/**
	 * Creates the packetiser through the plugin factory with only a schema name in its
	 * configuration.
	 */
	static ISO8583Packetiser packetiser(String schemaName) {
		Config config = new Config();
		config.set(ISO8583Packetiser.SCHEMA_NAME, schemaName);
		return (ISO8583Packetiser) new ISO8583PacketiserPlugin().createPacketiser(config);
	}

	static List<byte[]> collect(Packetiser packetiser) {
		List<byte[]> messages = new ArrayList<byte[]>();
		// Each message a listener receives is kept in order; the flush flag is ignored.
		packetiser.addListener((message, flush) -> messages.add(message));
		return messages;
	}

	@Test
	public void settingsAreFoundByIdElseByName() throws Exception {
		Schema example = TestSchemas.example();
		Config config = new Config();
		config.set(ISO8583Packetiser.SCHEMA_ID, example.getId());
		config.set(ISO8583Packetiser.SCHEMA_NAME, "Renamed");
		// Created without a name, the packetiser finds the schema by its id and takes the name
		// from it, ignoring "Renamed".
		ISO8583Packetiser byId = packetiser(null);
		byId.restoreState(config);
		assertSame(example, byId.getSchema());
		assertEquals("ISO8583Msg", byId.getSchemaName());

		// With an unknown id, the lookup falls back to the name and writes the found schema's id
		// back into the configuration.
		config.set(ISO8583Packetiser.SCHEMA_ID, "gone");
		config.set(ISO8583Packetiser.SCHEMA_NAME, "ISO8583Msg");
		ISO8583Packetiser byName = new ISO8583Packetiser();
		byName.restoreState(config);
		assertSame(example, byName.getSchema());
		assertEquals(example.getId(), config.getString(ISO8583Packetiser.SCHEMA_ID, null));

		Config saved = new Config();
		byName.saveState(saved);
		assertEquals(example.getId(), saved.getString(ISO8583Packetiser.SCHEMA_ID, null));
		assertEquals("ISO8583Msg", saved.getString(ISO8583Packetiser.SCHEMA_NAME, null));
	}

	@Test
	public void splitsByBinaryPrefixAndDecodesHexBitmaps() throws Exception {
		TestSchemas.example();
		ISO8583Packetiser packetiser = packetiser("ISO8583Msg");
		List<byte[]> messages = collect(packetiser);
		// Each frame is a 2-byte binary prefix of 51 followed by WIRE.
		byte[] stream = bytes(new byte[] { 0, (byte) WIRE.length }, WIRE, new byte[] { 0, (byte) WIRE.length }, WIRE);
		// The first 20 bytes hold only part of the first frame, so nothing is passed on yet.
		packetiser.processBytes(java.util.Arrays.copyOf(stream, 20), false);
		assertEquals(0, messages.size());
		packetiser.processBytes(java.util.Arrays.copyOfRange(stream, 20, stream.length), true);
		assertEquals(2, messages.size());
		assertArrayEquals(MESSAGE, messages.get(0));
		assertArrayEquals(MESSAGE, messages.get(1));
	}

	@Test
	public void splitsByTextPrefixAndRejectsABadOne() throws Exception {
		TestSchemas.framing("TextMsg", bitmap -> {
			bitmap.setPrefixLength(4);
			bitmap.setPrefixLengthMode(1);
			bitmap.setPrefixLengthIncluded(1);
		});
		ISO8583Packetiser packetiser = packetiser("TextMsg");
		List<byte[]> messages = collect(packetiser);
		try {
			// The 4-digit text prefix counts itself, so "0002" leaves 2 - 4 = -2 bytes, and the
			// error names that value.
			packetiser.processBytes(bytes("0002", WIRE), false);
			fail("a prefix shorter than itself is refused");
		} catch (Packetiser.PacketiserProcessingException e) {
			assertTrue(e.getCause().getMessage().contains("-2"));
		}
		// The prefix is 51 + 4 = 55.
		packetiser.processBytes(bytes(String.format("%04d", WIRE.length + 4), WIRE), false);
		assertEquals(1, messages.size());
		assertArrayEquals(MESSAGE, messages.get(0));
	}

	@Test
	public void splitsWithoutPrefixByParsingAndStripsPadAndTerminator() throws Exception {
		Schema schema = TestSchemas.build(TestSchemas.EXAMPLE);
		ISO8583Bitmap bitmap = new ISO8583Bitmap().restore(schema.getProperty("ISO8583Msg.ISO8583Bitmap"));
		// With no length prefix, messages are found by parsing, and the trailing space pad and
		// newline terminator are stripped.
		bitmap.setPrefixLength(0);
		bitmap.setPadType(1);
		bitmap.setPadString("20".getBytes());
		bitmap.setTerminateType(1);
		bitmap.setTerminator("0A".getBytes());
		schema.setProperty("ISO8583Msg.ISO8583Bitmap", bitmap.serialize());
		ISO8583Packetiser packetiser = packetiser("ISO8583Msg");
		packetiser.setSchema(schema);
		List<byte[]> messages = collect(packetiser);
		packetiser.processBytes(bytes(WIRE, " \n", WIRE, " \n"), true);
		assertEquals(2, messages.size());
		assertArrayEquals(MESSAGE, messages.get(0));
		assertArrayEquals(MESSAGE, messages.get(1));

		try {
			// 0x40 sets bit 2, so F2_Len is expected, and "ab" fails to parse it; the error is
			// raised at the flush.
			packetiser.processBytes(bytes("0800", "4000000000000000", "ab"), true);
			fail("bytes that do not parse are reported at a flush");
		} catch (Packetiser.PacketiserProcessingException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("F2_Len"));
		}
		// then a message cut inside its secondary bitmap
		byte[] framed = bytes(WIRE, " \n");
		// 28 bytes hold the MTI, the 16 primary digits and 8 of the secondary's 16. The message
		// completes on the next call, and the earlier failed bytes do not spoil it.
		packetiser.processBytes(java.util.Arrays.copyOf(framed, 28), false);
		packetiser.processBytes(java.util.Arrays.copyOfRange(framed, 28, framed.length), true);
		assertEquals(3, messages.size());
		assertArrayEquals(MESSAGE, messages.get(2));
	}

	@Test
	public void framesWithPrefixHexBitmapInTheMessagesCasePadAndTerminator() throws Exception {
		TestSchemas.example();
		ISO8583Packetiser packetiser = packetiser("ISO8583Msg");
		// The framed request is the 2-byte prefix of 51 followed by WIRE, with its bitmaps in
		// uppercase hex.
		assertArrayEquals(bytes(new byte[] { 0, (byte) WIRE.length }, WIRE), packetiser.prepareMessage(MESSAGE, true));
		byte[] response = MESSAGE.clone();
		// Changing the third MTI digit gives 0810, and that message's hex bitmaps come out in
		// lowercase.
		response[2] = '1';
		assertArrayEquals(bytes(new byte[] { 0, (byte) WIRE.length }, "0810a0200000000000000400000000000000000000123456301"),
				packetiser.prepareMessage(response, true));

		TestSchemas.framing("PadMsg", bitmap -> {
			bitmap.setPadType(1);
			bitmap.setPadString("20".getBytes());
			bitmap.setTerminateType(1);
			bitmap.setTerminator("0D0A".getBytes());
		});
		// The prefix counts only WIRE; the space pad and the CR LF terminator come after it.
		assertArrayEquals(bytes(new byte[] { 0, (byte) WIRE.length }, WIRE, " \r\n"), packetiser("PadMsg").prepareMessage(MESSAGE, true));

		TestSchemas.framing("Utf16Msg", bitmap -> bitmap.setEncoding("UTF-16"));
		ISO8583Packetiser utf16 = packetiser("Utf16Msg");
		byte[] framed = utf16.prepareMessage(MESSAGE, true);
		// Only the bitmap hex is written in UTF-16BE, as 64 bytes, so the prefix is 4 + 64 + 15 =
		// 83.
		assertArrayEquals(bytes(new byte[] { 0, 83 }, "0800", "A0200000000000000400000000000000".getBytes(StandardCharsets.UTF_16BE),
				"000000123456301"), framed);
		List<byte[]> messages = collect(utf16);
		utf16.processBytes(framed, true);
		assertArrayEquals(MESSAGE, messages.get(0));
	}

	@Test
	public void padsByMessageLengthOrKind() throws Exception {
		// With no prefix and no encoding the bitmaps stay binary; only pad types 3 and 4 add a "*"
		// to this message.
		String[] expected = { "", "*", "*", "" };
		for (int padType = 2; padType <= 5; padType++) {
			final int type = padType;
			TestSchemas.framing("Pad" + type + "Msg", bitmap -> {
				bitmap.setPrefixLength(0);
				bitmap.setEncoding(null);
				bitmap.setPadType(type);
				bitmap.setPadString("2A".getBytes());
			});
			// 35 bytes, odd, and a request
			assertArrayEquals("pad type " + type, bytes(MESSAGE, expected[type - 2]), packetiser("Pad" + type + "Msg").prepareMessage(MESSAGE, true));
		}
	}

	@Test
	public void framedBinaryAndTextPrefixesWithoutEncodingSplitBack() throws Exception {
		// Mode 0 is a binary prefix and mode 1 a text one. Without an encoding the bitmaps stay
		// binary, so framing adds only the 2-byte prefix, and splitting gives back MESSAGE.
		for (int mode = 0; mode <= 1; mode++) {
			final int prefixMode = mode;
			TestSchemas.framing("Plain" + mode + "Msg", bitmap -> {
				bitmap.setEncoding(null);
				bitmap.setPrefixLengthMode(prefixMode);
			});
			ISO8583Packetiser packetiser = packetiser("Plain" + mode + "Msg");
			List<byte[]> messages = collect(packetiser);
			byte[] framed = packetiser.prepareMessage(MESSAGE, true);
			assertEquals(MESSAGE.length + 2, framed.length);
			packetiser.processBytes(framed, true);
			assertEquals("prefix mode " + mode, 1, messages.size());
			assertArrayEquals(MESSAGE, messages.get(0));
		}
	}
}
