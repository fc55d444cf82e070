/*
 * Splits an incoming byte stream into ISO 8583 messages and frames outgoing ones, following the
 * bitmap settings stored on a chosen schema. refresh() fills three static maps shared by all
 * instances, indexing the registered ISO 8583 schemas by a name taken from the schema file and by
 * id. An instance picks one schema through setSchemaName, setSchema or restoreSettingsState, and
 * the bitmap restored from that schema sets the prefix, encoding, pad and terminator for both
 * directions. processBytes buffers input and cuts messages either by a length prefix or by running
 * a DFDL parse, whose PacketiserDocHandler emits each finished root element. enabledPrepareMessage
 * reverses this: it encodes, prefixes and then pads and terminates.
 */
package com.talnoro.iso8583;

import com.talnoro.a3.a3utils.nodeformatters.NodeFormatterManager;
import com.talnoro.a3.a3utils.nodeformatters.spi.SchemaRegistryBridge;
import com.talnoro.a3.packetiser.ByteBuffer;
import com.talnoro.a3.packetiser.Packetiser;
import com.talnoro.config.Config;
import com.talnoro.iso8583.nls.GHMessages;
import com.talnoro.schema.SchemaType;
import com.ibm.dfdl.grammar.IDFDLGrammar;
import com.ibm.dfdl.processor.DFDLProcessorFactory;
import com.ibm.dfdl.processor.IDFDLDiagnostic;
import com.ibm.dfdl.processor.IDFDLDocHandler;
import com.ibm.dfdl.processor.IDFDLParser;
import com.ibm.dfdl.processor.exceptions.DFDLUserException;
import com.ibm.dfdl.processor.types.DFDLBOMType;
import com.ibm.dfdl.processor.types.DFDLSchemaType;
import com.ibm.rational.rit.spi.common.schema.Root;
import com.ibm.rational.rit.spi.common.schema.Schema;
import com.ibm.rational.rit.spi.common.tree.ContainerNode;
import com.ibm.rational.rit.spi.common.tree.LeafNode;
import com.ibm.rational.rit.spi.common.tree.NodeFactory;
import com.ibm.rational.rit.spi.common.type.ComplexType;
import com.ibm.rational.rit.spi.common.type.Field;
import com.ibm.rational.rit.spi.common.util.Log;
import com.ibm.rational.rit.spi.common.util.UserFeedback;
import com.ibm.rational.rit.spibridge.common.VisitableNodeFactory;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.XMLGregorianCalendar;

public class ISO8583Packetiser extends Packetiser {

	/**
	 * refresh uses this type to ask the registry for schemas, and getPacketiserType reports it.
	 */
	public static final String TYPE = "ISO 8583";  //$NON-NLS-1$

	public static final String DEFAULT_SCHEMA = ""; //$NON-NLS-1$

	public static final String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$

	public static final String SCHEMA_NAME = "SchemaName"; //$NON-NLS-1$

	public static final String SCHEMA_ID = "SchemaID"; //$NON-NLS-1$

	/** Index of the MTI function digit. */
	public static final int ISO8583_MTI_Function_Index = 2;

	/**
	 * The byte for the character '1', used to tell responses from requests by the parity of the
	 * MTI function digit.
	 */
	public static final int UTF8_CHAR_ONE = 49;

	/**
	 * processBytes tries to cut a message only while the buffer holds more than the prefix length
	 * plus 12 bytes; with a 4-byte prefix, at least 17 bytes are needed.
	 */
	public static final int ISO8583_PACKAGE_MIN_LEN = 12;

	/**
	 * Shared by the packetiser and by the DFDL feedback and log adapters built in processBytes.
	 */
	private static final Logger s_log = Logger.getLogger(ISO8583Packetiser.class.getName());


	/**
	 * The static maps are shared by every instance and rebuilt by refresh; the name key is the
	 * schema file name without its extension.
	 */
	private static Map<String, Schema> s_mapName2Schema = new HashMap<String, Schema>();
	private static Map<String, Schema> s_mapID2Schema = new HashMap<String, Schema>();
	private static Map<String, String> s_mapName2ID = new HashMap<String, String>();
	/**
	 * Null until the first refresh, which the constructor uses as its cue to load the schemas.
	 */
	private static Set<Schema> s_schemaSet = null;

	private String m_schemaId = null;
	private String m_schemaName = DEFAULT_SCHEMA;
	private Schema m_schema = null;
	/**
	 * Passed to the DFDL parser as the value of its "encoding" variable.
	 */
	private final String m_encoding = DEFAULT_ENCODING;
	/**
	 * A fresh parser is created on each pass of the no-prefix loop.
	 */
	private IDFDLParser m_parser = null;
	/**
	 * Built lazily from the schema property "<schemaName>.ISO8583Bitmap" and rebuilt when
	 * setSchema changes the schema.
	 */
	private ISO8583Bitmap m_bitmap = null;
	/**
	 * Reset to false at the start of each loop pass; set to true only when a message is emitted,
	 * so the loop ends as soon as a pass yields nothing.
	 */
	private boolean m_continue;

	/** The raw data without prefix and encoding. */
	private ByteBuffer m_decodedData = null;

	/**
	 * Loads the schema maps when the first instance is created; later instances reuse them until
	 * refresh is called again.
	 */
	public ISO8583Packetiser() {
		if ( s_schemaSet == null ) {
			refresh();
		}

	}

	/**
	 * Rebuilds all three maps from the registry, so schemas that are gone drop out. A name comes
	 * from the last path segment of the "uri" property with everything from its last dot removed,
	 * so ".../cards/Auth.xsd" gives "Auth". A second schema with the same name replaces the first
	 * in the name maps.
	 */
	public static synchronized void refresh() {
		final SchemaType schemaType = new SchemaType(ISO8583Packetiser.TYPE, null);
		final SchemaRegistryBridge schemaRegBrdg = NodeFormatterManager.getInstance().getSchemaRegistryBridge();
		s_schemaSet = schemaRegBrdg.getSchemasByType(schemaType.getDisplayName());
		s_mapName2Schema.clear();
		s_mapID2Schema.clear();
		s_mapName2ID.clear();

		for (final Iterator<Schema> iter = s_schemaSet.iterator(); iter.hasNext();) {
			final Schema schema = iter.next();
			// Null entries in the registry set are skipped.
			if ( schema == null ) {
				continue;
			}

			final String uri = schema.getProperty("uri"); //$NON-NLS-1$
			final String[] path = uri.split("/"); //$NON-NLS-1$
			final String fileName = path[path.length - 1];
			final String schemaName = fileName.substring(0, fileName.lastIndexOf(".")); //$NON-NLS-1$
			final String schemaId = schema.getId();
			s_mapName2Schema.put(schemaName, schema);
			s_mapID2Schema.put(schemaId, schema);
			s_mapName2ID.put(schemaName, schemaId);
		}
	}

	@Override
	public String getPacketiserType() {
		return ISO8583Packetiser.TYPE;
	}

	/**
	 * Returns the shared map itself, so any change a caller makes alters what setSchemaName and
	 * restoreSettingsState find.
	 */
	public static Map<String, String> getName2ID() {
		return s_mapName2ID;
	}

	/**
	 * Appends bytes to m_rawData and emits as many complete messages as the buffer holds, keeping
	 * any partial message for the next call. The schema must already be set.
	 */
	@Override
	public synchronized void processBytes(final byte[] bytes, final boolean flush) throws Packetiser.PacketiserProcessingException {
		if ( m_schema == null ) {
			s_log.severe(GHMessages.ISO8583Packetiser_InvaidSchema);
			throw new PacketiserProcessingException(new Exception(GHMessages.ISO8583Packetiser_InvaidSchema));
		}

		// A null array adds nothing, so a call with null and flush set processes only what is
		// already buffered.
		if ( bytes != null ) {
			m_rawData.append(bytes);
		}

		if ( m_rawData.length() == 0 ) {
			return;
		}

		// An IOException from restore is ignored, and the bitmap is used as restore left it.
		if ( m_bitmap == null ) {
			m_bitmap = new ISO8583Bitmap();
			final String bitmapString = m_schema.getProperty(m_schemaName + ".ISO8583Bitmap"); //$NON-NLS-1$
			try {
				m_bitmap.restore(bitmapString);
			} catch (final IOException e) {
			}
		}

		final int prefixLength = m_bitmap.getPrefixLength();
		final int prefixLengthMode = m_bitmap.getPrefixLengthMode();
		final int prefixLengthIncluded = m_bitmap.getPrefixLengthIncluded();
		int packetLength;
		final String encoding = m_bitmap.getEncoding();
		ISO8583BitmapData bitmapData = null;

		m_continue = true;

		while ( m_rawData.length() > prefixLength + ISO8583_PACKAGE_MIN_LEN && m_continue ) {
			m_continue = false;
			if ( prefixLength != 0 ) {
				packetLength = 0;
				if ( m_rawData.length() < prefixLength ) {
					return;
				}

				// Reads the leading prefix bytes without removing them. They are deleted only once
				// the whole message is present, so a short buffer re-reads the same prefix on the
				// next call.
				final byte[] sLength = m_rawData.get(prefixLength);

				long declaredLength;
				try {
					// Mode 1: length prefix as text (in the default encoding when there is none, as
					// enabledPrepareMessage writes it), otherwise binary
					if ( prefixLengthMode == 1 ) {
						declaredLength = m_bitmap.getTextFromBytes(sLength, encoding == null ? DEFAULT_ENCODING : encoding);
					} else {
						declaredLength = m_bitmap.getBinFromBytes(sLength);
					}
				} catch (final Exception e) {
					m_rawData.delete(m_rawData.length());
					throw new PacketiserProcessingException(e);
				}

				// When the prefix counts itself, its size is subtracted. With a 4-byte prefix
				// declaring 104, the body is 100 bytes.
				if ( prefixLengthIncluded == 1 ) {
					declaredLength -= prefixLength;
				}
				// Rejects negative lengths, which can arise from the subtraction above, and any
				// length whose sum with the prefix would overflow an int. The whole buffer is
				// dropped, since its framing can no longer be trusted.
				if ( declaredLength < 0 || declaredLength > Integer.MAX_VALUE - prefixLength ) {
					m_rawData.delete(m_rawData.length());
					throw new PacketiserProcessingException(new Exception("Invalid length prefix: " + declaredLength)); //$NON-NLS-1$
				}
				packetLength = (int) declaredLength;
				// Not enough bytes yet: return with the prefix still buffered.
				if ( m_rawData.length() < packetLength + prefixLength ) {
					return;
				}

				// Remove the prefix
				m_rawData.delete(prefixLength);

				// Handle encoding
				ByteBuffer result = null;
				// An encoding given as the text "null", empty or absent means the body is passed
				// through as it is.
				if ( encoding != null && encoding.length() > 0 && !encoding.equalsIgnoreCase("null") ) {
					bitmapData = new ISO8583BitmapData(m_bitmap);
					final LowerCase lowercase = new LowerCase();
					result = bitmapData.decoding(m_rawData.get(packetLength), lowercase);
				} else {
					result = new ByteBuffer(m_rawData.get(packetLength));
				}

				// Send the message
				final int len = result.length();
				// The last-message flag is set only when flushing and this message uses up
				// everything left in the buffer.
				fireOnCompleteMessage(result.get(len), flush && m_rawData.length() == packetLength);

				// Remove the packaged data from buffer.
				m_rawData.delete(packetLength);
				m_continue = true;
				continue;
			}
			else {
				// Without a prefix, the message end is found by parsing the whole buffer against
				// the schema grammar.
				int handledLen = 0;
				// Decode
				if ( encoding != null && encoding.length() > 0 && !encoding.equalsIgnoreCase("null") ) {
					bitmapData = new ISO8583BitmapData(m_bitmap);
					final LowerCase lowercase = new LowerCase();
					m_decodedData = bitmapData.decoding(m_rawData.get(m_rawData.length()), lowercase);
					// Only a provisional value; it is recomputed from the lengths once parsing has
					// trimmed m_decodedData.
					handledLen = m_rawData.length() - m_decodedData.length();
				}
				else {
					m_decodedData = m_rawData;
				}

				try {

					// Initialise the DFDL processor
					final String uri = m_schema.getProperty("uri"); //$NON-NLS-1$
					// Grammars are looked up through ISO8583GrammarCache by the schema URI.
					final IDFDLGrammar grammar = ISO8583GrammarCache.getCache().getGrammar(new URI(uri), null, null, false);
					final DFDLProcessorFactory factory = new DFDLProcessorFactory();

					m_parser = factory.createParser();

					// Routes DFDL user feedback to s_log, with INFO lowered to FINEST.
					final UserFeedback userFeedback = new UserFeedback() {
						@Override
						public void addInfo(final String msg) {
							s_log.log(java.util.logging.Level.FINEST, msg);
						}

						@Override
						public void addWarning(final String msg) {
							s_log.log(java.util.logging.Level.WARNING, msg);
						}

						@Override
						public void addError(final String msg, final Throwable e) {
							s_log.log(java.util.logging.Level.SEVERE, msg);
						}

						@Override
						public void addFeedback(final Level level, final String msg, final Throwable e) {
							switch(level) {
								case INFO:
									s_log.log(java.util.logging.Level.FINEST, msg);
									break;
								case WARNING:
									s_log.log(java.util.logging.Level.WARNING, msg);
									break;
								case ERROR:
									s_log.log(java.util.logging.Level.SEVERE, msg);
									break;
							}
						}
					};

					// Routes DFDL logging to s_log; the Throwable passed to the second logError is
					// not logged.
					final Log logger = new Log() {
						@Override
						public void logDebug(final String msg, final Object... params) {
							s_log.log(Level.FINEST, msg, params);
						}

						@Override
						public void logInformation(final String msg, final Object... params) {
							s_log.log(Level.FINE, msg, params);
						}

						@Override
						public void logWarning(final String msg, final Object... params) {
							s_log.log(Level.WARNING, msg, params);
						}

						@Override
						public void logError(final String msg, final Object... params) {
							s_log.log(Level.SEVERE, msg, params);
						}

						@Override
						public void logError(final Throwable t, final String msg, final Object... params) {
							s_log.log(Level.SEVERE, msg, params);
						}
					};

					final PacketiserErrorHandler errorHandler = new PacketiserErrorHandler(userFeedback, logger);
					final PacketiserDocHandler docHandler = new PacketiserDocHandler();

					m_parser.setDocumentHandler(docHandler);
					m_parser.setErrorHandler(errorHandler);

					// Set the grammar
					m_parser.setGrammar(grammar);

					// Set the user info
					m_parser.setVariable("encoding", "http://www.ogf.org/dfdl/dfdl-1.0/", m_encoding); //$NON-NLS-1$ // $NON-NLS-2$

					// Set the root element if necessary
					if ( m_schemaName == null ) {
						m_parser.setRootElement(m_schemaId, null);
					} else {
						m_parser.setRootElement(m_schemaName, null);
					}

					// Determine whether the message type is a response
					final byte mtiFunction = m_decodedData.charAt(m_bitmap.getEncodingOffset() >= 4 ? (m_bitmap.getEncodingOffset() - 4 + ISO8583_MTI_Function_Index) : ISO8583_MTI_Function_Index);
					// An odd digit counts as a response: '1' gives 0 and '3' gives 2, so both are
					// true. '0' gives -1, whose Java remainder is -1, and '2' gives 1, so both are
					// false.
					final boolean isResponse = (mtiFunction - UTF8_CHAR_ONE) % 2 == 0;


					// Set the byte stream
					final int currentlength = m_decodedData.length();
					// The parser gets a snapshot of the whole decoded buffer; the doc handler
					// trims m_decodedData from the front as root elements end.
					m_parser.setInputDocument(m_decodedData.get(currentlength), currentlength);

					// Parse the data.
					m_parser.parseAll();

					// Pad and terminator are stripped only after a message was emitted in this
					// pass, and only when the expected bytes are at the front of the remaining
					// data.
					if ( m_continue ) { // Handle padding.
						if ( m_bitmap.getPadType() == 1 ) {
							final byte[] padString = m_bitmap.getPadBytes();
							final byte[] padding = m_decodedData.get(padString.length);
							// Pad bytes are compared as Strings built with the platform default
							// charset.
							if ( new String(padding).compareTo(new String(padString)) == 0 ) {
								m_decodedData.delete(padString.length);
							}
						} else if ( m_bitmap.getPadType() == 2 ) {
							// Type 2 strips the pad when the consumed length is even, and type 3
							// when it is odd. Consuming 100 bytes means a type 2 pad is expected
							// next.
							if ( (currentlength - m_decodedData.length()) % 2 == 0 ) {
								final byte[] padString = m_bitmap.getPadBytes();
								final byte[] padding = m_decodedData.get(padString.length);
								boolean hasPadding = true;
								for ( int i = 0; i < padString.length; i++ ) {
									if ( padding[i] != padString[i] ) {
										hasPadding = false;
										break;
									}
								}
								if ( hasPadding ) {
									m_decodedData.delete(padString.length);
								}
							}
						} else if ( m_bitmap.getPadType() == 3 ) {
							if ( (currentlength - m_decodedData.length()) % 2 == 1 ) {
								final byte[] padString = m_bitmap.getPadBytes();
								final byte[] padding = m_decodedData.get(padString.length);
								if ( new String(padding).compareTo(new String(padString)) == 0 ) {
									m_decodedData.delete(padString.length);
								}
							}
						} else if ( m_bitmap.getPadType() == 4 ) {
							// Types 4 and 5 depend on the message direction: type 4 strips after
							// requests, type 5 after responses.
							if ( !isResponse ) {
								final byte[] padString = m_bitmap.getPadBytes();
								final byte[] padding = m_decodedData.get(padString.length);
								if ( new String(padding).compareTo(new String(padString)) == 0 ) {
									m_decodedData.delete(padString.length);
								}
							}
						} else if ( m_bitmap.getPadType() == 5 ) {
							if ( isResponse ) {
								final byte[] padString = m_bitmap.getPadBytes();
								final byte[] padding = m_decodedData.get(padString.length);
								if ( new String(padding).compareTo(new String(padString)) == 0 ) {
									m_decodedData.delete(padString.length);
								}
							}
						}

						// The terminator is checked after the pad, in the order in which
						// appendPadTerminator adds them.
						if ( m_bitmap.getTerminateType() == 1 ) // Handle terminator
						{
							final byte[] terminator = m_bitmap.getTerminatorBytes();
							final byte[] tempString = m_decodedData.get(terminator.length);
							if ( new String(tempString).compareTo(new String(terminator)) == 0 ) {
								m_decodedData.delete(terminator.length);
							}
						}

						// Without an encoding, m_decodedData is the same object as m_rawData, so the
						// deletions above already trimmed it and handledLen is 0. With an
						// encoding, the decoded copy has shrunk and the difference in lengths is
						// removed from the raw buffer.
						handledLen = m_rawData.length() - m_decodedData.length();

						// Remove the message
						m_rawData.delete(handledLen);
					}
				} catch (final Exception e) {
					// With flush no more bytes come to complete the message: the buffer is dropped
					// and the failure reported, as for a bad length prefix. Otherwise wait for more.
					if ( flush ) {
						m_rawData.delete(m_rawData.length());
						throw new PacketiserProcessingException(e);
					}
					// Without flush the bytes stay buffered. The loop ends unless a message was
					// already emitted in this pass, in which case m_continue is still true.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Resolves the schema from the saved id first, using a reverse lookup in the name-to-id map to
	 * recover its name. It falls back to the saved name when the id is unknown.
	 */
	@Override
	protected void restoreSettingsState(final Config config) {
		m_schemaId = config.getString(SCHEMA_ID, null);

		final Set<String> nameSet = s_mapName2ID.keySet();
		Iterator<String> it = nameSet.iterator();
		while ( it.hasNext() ) {
			final String schemaName = it.next();
			// The first name whose id matches wins; HashMap order is not defined, so when two
			// names share an id either may be chosen.
			if ( s_mapName2ID.get(schemaName).equals(m_schemaId) ) {
				m_schemaName = schemaName;
				break;
			}
		}
		m_schema = s_mapID2Schema.get(m_schemaId);

		if ( m_schema == null ) {
			// The saved name is used only when the reverse lookup left no name.
			if ( m_schemaName == null || m_schemaName.length() == 0 ) {
				m_schemaName = config.getString(SCHEMA_NAME, null);
			}

			m_schema = s_mapName2Schema.get(m_schemaName);

			// A schema found by name writes its current id and name back into the config, so the
			// next restore resolves by id.
			if ( m_schema != null ) {
				m_schemaId = m_schema.getId();
				config.set(SCHEMA_ID, m_schemaId);
				config.set(SCHEMA_NAME, m_schemaName);
			}
		}
	}

	/**
	 * Prefers the live schema's own id and name over the stored fields, and writes only values
	 * that are not null.
	 */
	@Override
	protected void saveSettingsState(final Config config) {
		if ( m_schema != null ) {
			m_schemaId = m_schema.getId();
			final String schemaName = m_schema.getName();
			if ( schemaName != null ) {
				m_schemaName = schemaName;
			}
		}

		if ( m_schemaId != null ) {
			config.set(SCHEMA_ID, m_schemaId);
		}
		if ( m_schemaName != null ) {
			config.set(SCHEMA_NAME, m_schemaName);
		}
	}

	public String getSchemaId() {
		return m_schemaId;
	}

	/**
	 * Changes only the stored id; the schema and bitmap are left as they were.
	 */
	public void setSchemaId(final String schemaId) {
		m_schemaId = schemaId;
	}

	/**
	 * Diagnostics with the two listed codes are reported as ignored; every other code returns
	 * false and goes through the base handler's normal handling.
	 */
	static class PacketiserErrorHandler extends com.ibm.rational.rit.dfdl.ErrorHandler {

		public PacketiserErrorHandler(final UserFeedback userFeedback, final Log log) {
			super(userFeedback, log);
		}

		@Override
		protected boolean isIgnored(final IDFDLDiagnostic diag) {
			final String code = diag.getCode();

			if ( code.equalsIgnoreCase("CTDP3002E") || code.equalsIgnoreCase("CTDP3000E") ) {
				return true;
			}

			return false;
		}
	}

	/**
	 * This is an inner class so it can read m_schema and trim m_decodedData and set m_continue on the
	 * enclosing packetiser.
	 */
	class PacketiserDocHandler implements IDFDLDocHandler {

		private final NodeFactory factory = new VisitableNodeFactory();

		private final Stack<ContainerNode> nodeStack = new Stack<ContainerNode>();

		private ContainerNode rootNode;

		/**
		 * A simple field seen in startElement. Its value arrives through elementValue, and the
		 * leaf is created in endElement.
		 */
		private Field nextLeaf;

		/**
		 * Overwritten by each elementValue call; elementNilValue sets it to null.
		 */
		private Object nextLeafValue;
		private final Logger log = Logger.getLogger(ISO8583Packetiser.class.getName());

		@Override
		public void elementNilValue() throws DFDLUserException {
			log.log(Level.FINEST, "Got nil value");
			nextLeafValue = null;
		}

		@Override
		public void elementValue(final String value, final DFDLSchemaType schemaType) throws DFDLUserException {
			log.log(Level.FINEST, "Got string value {0}", value);
			nextLeafValue = value;
		}

		@Override
		public void elementValue(final BigDecimal value, final DFDLSchemaType schemaType) throws DFDLUserException {
			log.log(Level.FINEST, "Got big decimal value {0}", value);
			nextLeafValue = value;
		}

		@Override
		public void elementValue(final BigInteger value, final DFDLSchemaType schemaType) throws DFDLUserException {
			log.log(Level.FINEST, "Got big integer value {0}", value);
			nextLeafValue = value;
		}

		@Override
		public void elementValue(final long value, final DFDLSchemaType schemaType) throws DFDLUserException {
			log.log(Level.FINEST, "Got long value {0}", value);
			nextLeafValue = value;
		}

		@Override
		public void elementValue(final int value, final DFDLSchemaType schemaType) throws DFDLUserException {
			log.log(Level.FINEST, "Got int value {0}", value);
			nextLeafValue = value;
		}

		@Override
		public void elementValue(final short value, final DFDLSchemaType schemaType) throws DFDLUserException {
			log.log(Level.FINEST, "Got short value {0}", value);
			nextLeafValue = value;
		}

		@Override
		public void elementValue(final byte value, final DFDLSchemaType schemaType) throws DFDLUserException {
			log.log(Level.FINEST, "Got byte value {0}", value);
			nextLeafValue = value;
		}

		@Override
		public void elementValue(final double value, final DFDLSchemaType schemaType) throws DFDLUserException {
			log.log(Level.FINEST, "Got double value {0}", value);
			nextLeafValue = value;
		}

		@Override
		public void elementValue(final float value, final DFDLSchemaType schemaType) throws DFDLUserException {
			log.log(Level.FINEST, "Got float value {0}", value);
			nextLeafValue = value;
		}

		@Override
		public void elementValue(final XMLGregorianCalendar value, final DFDLSchemaType schemaType) throws DFDLUserException {
			log.log(Level.FINEST, "Got XMLGregorianCalendar value {0}", value);
			nextLeafValue = value;
		}

		@Override
		public void elementValue(final byte[] value, final DFDLSchemaType schemaType) throws DFDLUserException {
			log.log(Level.FINEST, "Got byte array, length {0}", value.length);
			nextLeafValue = value;
		}

		@Override
		public void elementValue(final boolean value, final DFDLSchemaType schemaType) throws DFDLUserException {
			log.log(Level.FINEST, "Got boolean value {0}", value);
			nextLeafValue = value;
		}

		@Override
		public void endDocument(final long byteOffset) throws DFDLUserException {
			log.log(Level.FINEST, "Got endDocument, offset {0}", byteOffset);
		}

		@Override
		public synchronized void endElement(final long offset) throws DFDLUserException {
			log.log(Level.FINEST, "Got end element, offset {0}", offset);

			// A pending leaf closes without popping, because leaves are never pushed.
			if ( nextLeaf != null ) {
				final LeafNode child = factory.createLeaf(nextLeaf, nextLeafValue);

				final ContainerNode parent = nodeStack.peek();
				parent.getChildren().add(child);

				nextLeaf = null;
				nextLeafValue = null;
			} else {
				nodeStack.pop();
			}

			// At the end of the message...
			if ( nodeStack.empty() ) {
				// The offset is the end of the root element within m_decodedData. Those bytes form
				// one complete message and are then dropped from the front.
				fireOnCompleteMessage(m_decodedData.get((int) offset), false);
				// Trims the emitted bytes so later offsets and the pad checks in processBytes see
				// the following data at the front. This assumes the offset fits in an int.
				m_decodedData.delete((int) offset);
				m_continue = true;
			}
		}

		@Override
		public void startDocument(final String dfdlVersion, final String schema, final DFDLBOMType unicodeBOM) throws DFDLUserException {
			log.log(Level.FINEST, "Got startDocument dfdlVersion {0}", dfdlVersion);
		}

		@Override
		public void startElement(final String name, String namespace, final String schemaComponentId, final long byteOffset) throws DFDLUserException {
			log.log(Level.FINEST, "Got startElement name {0}, namespace {1}, offset {2}", new Object[] {
					name,
					namespace,
					byteOffset });

			// An empty namespace is turned into null before the field lookup.
			if ( namespace != null && namespace.isEmpty() ) {
				namespace = null;
			}

			// The first element becomes the root, looked up on the schema by element name.
			if ( nodeStack.isEmpty() ) { // first element
				final Root root = m_schema.getRoot(name);
				rootNode = factory.createContainer(root);
				nodeStack.push(rootNode);
			}
			else {
				final ContainerNode container = nodeStack.peek();
				// Children of a skipped element are skipped too, each pushing null to keep pushes
				// and pops balanced.
				if ( container == null ) {
					nodeStack.push(null);
					return;
				}

				final ComplexType containerType = container.getField().getType().asComplexType();
				final Field field = containerType.getField(namespace, name);

				// Elements that are not in the schema tree are skipped when the schema marks them
				// as bitmask fields or their names contain "Bit". Any other unknown element
				// throws, which fails the parse and is handled in processBytes.
				if ( field == null ) {
					// Bit map won't have data associated with them
					final String bitmaskType = m_schema.getProperty("bitmaskfield." + name); //$NON-NLS-1$
					if ( bitmaskType != null ) {
						nodeStack.push(null);
						return;
					}

					// To support bit map's spec
					if ( name.indexOf("Bitmap") != -1 ) {//$NON-NLS-1$
						nodeStack.push(null);
						return;
					}
					if ( name.indexOf("Bit") != -1 ) {//$NON-NLS-1$
						nodeStack.push(null);
						return;
					}

					final String message = MessageFormat.format(GHMessages.ISO8583_FailedParsing, name, namespace, containerType.getName(),
							containerType.getNamespace());
					throw new DFDLUserException(message);
				}

				// A complex field opens a new container under the current one, and a simple field
				// waits for its value.
				if ( field.getType().isComplex() ) {
					final ContainerNode newNode = factory.createContainer(field);
					container.getChildren().add(newNode);
					nodeStack.push(newNode);
				} else {
					nextLeaf = field;
				}
			}
		}
	}

	/**
	 * The name must be set before setSchema, because setSchema reads m_schemaName to find the
	 * bitmap property. An unknown name leaves both the id and the schema null.
	 */
	public void setSchemaName(final String schemaName) {
		if ( m_schemaName == null || !m_schemaName.equals(schemaName) ) {
			m_schemaName = schemaName;
		}
		m_schemaId = s_mapName2ID.get(schemaName);
		setSchema(s_mapName2Schema.get(schemaName));
	}

	public String getSchemaName() {
		return m_schemaName;
	}

	public Schema getSchema () {
		return m_schema;
	}

	/**
	 * Setting the same schema again keeps the existing bitmap. A null schema clears m_schema but
	 * leaves the old bitmap, and processBytes then throws.
	 */
	public void setSchema(final Schema schema) {
		if ( m_schema != null && m_schema.equals(schema) && m_bitmap != null ) {
			return;
		}

		m_schema = schema;
		if ( m_schema != null ) {
			m_bitmap = new ISO8583Bitmap();
			final String bitmapString = m_schema.getProperty(m_schemaName + ".ISO8583Bitmap"); //$NON-NLS-1$
			try {
				m_bitmap.restore(bitmapString);
			} catch (final IOException e) {
			}
		}
	}

	/**
	 * Appends the pad and then the terminator, the order in which processBytes strips them. Pad
	 * type 1 always pads, type 2 pads an even length and type 3 an odd one, type 4 pads requests
	 * and type 5 responses. A 101-byte buffer under type 3 is padded. The length checked includes
	 * any prefix.
	 */
	private byte[] appendPadTerminator(final byte[] preSendBuffer, final boolean isResponse) {
		if ( m_bitmap.getPadType() == 0 && m_bitmap.getTerminateType() == 0 ) {
			return preSendBuffer;
		}

		final ByteBuffer byteBuffer = new ByteBuffer(preSendBuffer);

		if ( m_bitmap.getPadType() == 1 ) {
			byteBuffer.append(m_bitmap.getPadBytes());
		} else if ( m_bitmap.getPadType() == 2 ) {
			if ( byteBuffer.length() % 2 == 0 ) {
				byteBuffer.append(m_bitmap.getPadBytes());
			}
		} else if ( m_bitmap.getPadType() == 3 ) {
			if ( byteBuffer.length() % 2 == 1 ) {
				byteBuffer.append(m_bitmap.getPadBytes());
			}
		} else if ( m_bitmap.getPadType() == 4 ) {
			if ( !isResponse ) {
				byteBuffer.append(m_bitmap.getPadBytes());
			}
		} else if ( m_bitmap.getPadType() == 5 ) {
			if ( isResponse ) {
				byteBuffer.append(m_bitmap.getPadBytes());
			}
		}

		if ( m_bitmap.getTerminateType() == 1 ) {
			byteBuffer.append(m_bitmap.getTerminatorBytes());
		}

		return byteBuffer.get(byteBuffer.length());
	}

	/**
	 * Returns null when there is neither a bitmap nor a schema. The MTI direction is read from the
	 * unencoded buffer before any prefix is added.
	 */
	@Override
	protected byte[] enabledPrepareMessage(final byte[] preSendBuffer, final boolean lastPacket) throws Packetiser.PacketiserProcessingException {
		if ( m_bitmap == null ) {
			if ( m_schema == null ) {
				return null;
			} else {
				m_bitmap = new ISO8583Bitmap();
				final String bitmapString = m_schema.getProperty(m_schemaName + ".ISO8583Bitmap"); //$NON-NLS-1$
				try {
					m_bitmap.restore(bitmapString);
				} catch (final IOException e) {
				}
			}
		}

		final byte mtiFunction = preSendBuffer[m_bitmap.getEncodingOffset() >= 4 ? (m_bitmap.getEncodingOffset() - 4 + ISO8583_MTI_Function_Index) : ISO8583_MTI_Function_Index];
		final boolean isResponse = (mtiFunction - UTF8_CHAR_ONE) % 2 == 0;

		final int prefixLen = m_bitmap.getPrefixLength();
		final int prefixLengthMode = m_bitmap.getPrefixLengthMode();
		final int prefixLengthIncluded = m_bitmap.getPrefixLengthIncluded();
		final String encoding = m_bitmap.getEncoding();

		byte[] result = null;
		// With no prefix and no encoding, only the pad and terminator are added.
		if ( prefixLen <= 0 && (encoding == null || encoding.isEmpty()) ) {
			return appendPadTerminator(preSendBuffer, isResponse);
		} else if ( prefixLen > 0 && (encoding == null || encoding.isEmpty()) ) {
			result = new byte[preSendBuffer.length + prefixLen];

			// A 100-byte body with a 4-byte self-counting prefix is written with the value 104.
			int prefixLengthValue = preSendBuffer.length;
			if ( prefixLengthIncluded == 1 ) {
				prefixLengthValue = prefixLengthValue + prefixLen;
			}

			if ( prefixLengthMode == 1 ) {
				System.arraycopy(m_bitmap.getBytesFromNumberText(prefixLengthValue, prefixLen, DEFAULT_ENCODING), 0, result, 0,
						prefixLen);
			} else {
				// Big-endian binary length prefix, as processBytes reads it
				System.arraycopy(m_bitmap.getBytesFromNumber(prefixLengthValue, prefixLen), 0, result, 0, prefixLen);
			}

			System.arraycopy(preSendBuffer, 0, result, prefixLen, preSendBuffer.length);

			return appendPadTerminator(result, isResponse);
		} else {
			final ISO8583BitmapData bitmapData = new ISO8583BitmapData(m_bitmap);

			if ( prefixLen <= 0 ) {
				// The lowercase flag follows direction: responses use the output bitmap setting
				// and requests the input one.
				return appendPadTerminator(bitmapData.encoding(preSendBuffer, isResponse ?
						(m_bitmap.getOutputBitmapLowerCase() == 1) :
						(m_bitmap.getInputBitmapLowerCase() == 1), isResponse), isResponse);
			}

			final byte[] encoded = bitmapData.encoding(preSendBuffer, isResponse ?
					(m_bitmap.getOutputBitmapLowerCase() == 1) :
					(m_bitmap.getInputBitmapLowerCase() == 1), isResponse);

			result = new byte[encoded.length + prefixLen];

			// The prefix value counts the encoded bytes, not the original ones.
			long llen = -1;
			if ( prefixLengthIncluded == 1 ) {
				llen = encoded.length + prefixLen;
			} else {
				llen = encoded.length;
			}

			byte[] strLen;
			if ( prefixLengthMode != 1 ) {
				// Big-endian binary length prefix
				strLen = m_bitmap.getBytesFromNumber(llen, prefixLen);
			} else {
				// A text prefix uses the bitmap encoding here, which matches how processBytes
				// reads it when an encoding is set.
				strLen = m_bitmap.getBytesFromNumberText(llen, prefixLen, encoding);
			}

			System.arraycopy(strLen, 0, result, 0, prefixLen);
			System.arraycopy(encoded, 0, result, prefixLen, encoded.length);

			// The pad and terminator are appended after the prefix is computed, so the prefix
			// value does not count them.
			return appendPadTerminator(result, isResponse);
		}
	}
}
