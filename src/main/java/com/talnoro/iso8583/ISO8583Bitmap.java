/*
 * Holds the layout of an ISO8583 bitmap: group names, the group and bit of each field, mandatory
 * fields with sample values, fixed lengths, and prefix, case, pad and terminator settings.
 * serialize flattens all of this into one |-separated string headed by a version token, and
 * restore parses such a string back into the same instance, reading the blocks in the order
 * serialize writes them. encode and decode pass bitmap bytes to ISO8583BitmapData, adding or
 * skipping a length prefix. The helpers encoding and decoding convert 8 binary bytes to hex text
 * and back. decoding writes m_inputLowerCase, which later encoding calls read, so a case seen on
 * input can affect output from the same instance.
 */
package com.talnoro.iso8583;

import com.talnoro.a3.packetiser.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * This class represents information for one ISO8583 Group.
 * In the group only xxxxG/Bityy definition is supported.
 * This class will also contain the format information for the group.
 */
public class ISO8583Bitmap {
	
	/**
	 * Written as the first token of serialize's output; restore rejects any string whose first
	 * token differs, so changing this value makes previously saved strings unreadable.
	 */
	private static final long serialVersionUID = 2911267078324073874L;
	/**
	 * Joins the input and output case flags inside a single serialized token.
	 */
	private static final String COMMA = ",";
	/**
	 * 256, the number of values one byte holds; used as the base when converting between numbers
	 * and big-endian bytes.
	 */
	public static final int NUMBER_PER_BYTE = (1 << 8);
	/**
	 * Radix used to parse hex pairs.
	 */
	public static final int  NUMBER_HEX_VALUE = 0x10;
	public static final int GROUP_BIT_NUM = 64;
	public static final int BIT_NUMBER_IN_BYTE = 8;
	public static final String BITMAP_SERILIZE_SEPERATOR = "|"; //$NON-NLS-1$
	/**
	 * String.split takes a regular expression, in which a bare | means alternation, so restore
	 * splits on the escaped form.
	 */
	public static final String BITMAP_SERILIZE_SEP_REG = "\\|"; //$NON-NLS-1$
	/**
	 * Separates the group from the bit name in occurrence values such as "G1/Bit70".
	 */
	public static final String GROUP_BIT_SEPARATOR = "/"; //$NON-NLS-1$
	public static final String STRING_PADDING = "                                                                    "; //$NON-NLS-1$
	private static final String LOWER_CASE_HEX_LETTERS = "abcdef"; //$NON-NLS-1$
	// map from <group name, group element index>, in the order the groups were added
	private final HashMap<String, Integer> grpIndexMap = new LinkedHashMap<>();
	// map from <Field name, group/bitXXX>
	private final HashMap<String, String> occurenceMap = new HashMap<>();
	// map from <Field name,  sampleValue>
	private final HashMap<String, Integer> sampleValueMap = new HashMap<>();
	/**
	 * One mandatory field; entries keep their insertion order and are serialized as index, name,
	 * sample value triples.
	 */
	class MandatoryField {
		public int index;
		public String name;
		public int sampleValue; 
		
		MandatoryField(int index, String name, int sampleValue) {
			this.index = index;
			this.name = name;
			this.sampleValue = sampleValue; 
		}
	}
	private final ArrayList<MandatoryField> fields = new ArrayList<>();
	
	// map from <Field name,  length>
	private final HashMap<String, Integer> lengthMap = new HashMap<>();
	
	/**
	 * Charset name for the bitmap text. It may also hold the literal text "null", because
	 * StringBuilder.append writes a null reference that way in serialize and restore reads it back
	 * unchanged; every check in this class treats that text as no encoding.
	 */
	private String m_extraEncoding = null;

	/**
	 * Number of length bytes in front of the bitmap text: decode reads past them, and encode
	 * writes the text's byte count there, big-endian.
	 */
	private int m_prefixLength;
	private int m_prefixLengthMode;
	private int m_prefixLengthIncluded;
	
	private int m_encodingOffset;
	/**
	 * Only the value 1 lets decode and encode run; any other value makes both return null.
	 */
	private int m_bitmapConvert; // whether bitmap should be converted;
	/**
	 * Case flags, 0 or 1; encoding picks one of the two through isResponse, and decoding sets the
	 * input flag to 1 when it sees a lowercase hex letter.
	 */
	private int m_inputLowerCase;
	private int m_outputLowerCase;
	/**
	 * Within this class the pad and terminate types are only stored, returned and serialized.
	 */
	private int m_padType;
	/**
	 * Pad bytes held as hex text, two characters per byte, which getPadBytes turns back into
	 * binary.
	 */
	private byte[] m_padString;
		
	private int m_terminateType;
	private byte[] m_terminatorString;
	
	
	/**
	 * Get map from group Name to group number
	 */
	public HashMap<String, Integer> getGrpIndexMap() {
		// Returns the live map, so changes made by callers also change what serialize writes.
		return grpIndexMap;
	}
	
	/**
	 * Get group name from bit Name
	 */
	public String getGroup(String name) {
		String mappedName = occurenceMap.get(name);
		if (mappedName == null)
			return null;
		// Example: "G1/Bit70" yields "G1".
		return mappedName.split(GROUP_BIT_SEPARATOR)[0];
	}
	/**
	 * get relative bit index according to group index, the value of this value always in [0, 63] 
	 */
	public int getBitIndex(String name) {
		// Example: Bit70 gives 69, and 69 - 69/64*64 = 5; Bit64 gives 63, which stays 63.
		int bitNumber = getBitNumber(name) - 1;
		return bitNumber - bitNumber / GROUP_BIT_NUM * GROUP_BIT_NUM;
	}
	/**
	 * Get the absolute bit number in the entire bitmap
	 */
	public int getBitNumber(String name) {
		String mappedName = occurenceMap.get(name);
		if (mappedName == null || mappedName.isEmpty())
			return -1;
		
		// For "G1/Bit70" this takes "Bit70" and strips the three-character prefix, leaving 70; if
		// the rest is not numeric, the method returns -1.
		String bitmaskName = mappedName.split(GROUP_BIT_SEPARATOR)[1];
		String sBitNumber = bitmaskName.substring("Bit".length()); //$NON-NLS-1$
		try {
			return Integer.valueOf(sBitNumber); 
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * Add one occurrence map
	 */
	public void addOccurenceMap(String name, String mappedName) {
		occurenceMap.put(name, mappedName);
	}
	
	/**
	 * add one group name and one index in the group element
	 */
	public void addGrpName(String name, int elementIndex) {
		grpIndexMap.put(name, elementIndex);
	}
	
	/**
	 * Restore the slot information from its serialized form
	 */
	public ISO8583Bitmap restore(String strBitmap) throws IOException {
		if (strBitmap == null) {
			return null;
		}
		
		String[] strArray = strBitmap.split(BITMAP_SERILIZE_SEP_REG);
		// The version check runs before anything is cleared, so a mismatched string returns null
		// and leaves this object unchanged.
		if (!strArray[0].equalsIgnoreCase(Long.toString(serialVersionUID))) {
			return null;
		}
		
		grpIndexMap.clear();
		occurenceMap.clear();
		fields.clear();
		sampleValueMap.clear();
		lengthMap.clear();
		
		// Tokens 1 to 7 are prefix length, prefix mode, prefix-included flag, encoding, convert
		// flag, offset and the case pair, and token 8 is the group count. So groups start at token
		// 9; with one group the occurrence count sits at 11, and with one occurrence the mandatory
		// count sits at 14.
		int index = 1;
		m_prefixLength = Integer.parseInt(strArray[index++]); 
		m_prefixLengthMode = Integer.parseInt(strArray[index++]); 
		m_prefixLengthIncluded = Integer.parseInt(strArray[index++]); 
		
		m_extraEncoding = strArray[index++];
		m_bitmapConvert= Integer.parseInt(strArray[index++]);
		m_encodingOffset = Integer.parseInt(strArray[index++]);
		// A single value sets both input and output case; serialize always writes two values
		// separated by a comma.
		String [] cases = strArray[index++].split(COMMA);
		if(cases.length == 1)
		{
			m_inputLowerCase = Integer.parseInt(cases[0]);
			m_outputLowerCase = Integer.parseInt(cases[0]);
		}
		else
		{		
			m_inputLowerCase = Integer.parseInt(cases[0]);
			m_outputLowerCase = Integer.parseInt(cases[1]);
		}
		
		// Each group takes two tokens, name then element index, so the occurrence block starts
		// right after 2 * grpCount tokens.
		int grpCount = Integer.parseInt(strArray[index++]);
		for (int i = 0; i < grpCount; i ++) {
			grpIndexMap.put(strArray[i * 2 + index], Integer.valueOf(strArray[i * 2 + index + 1]));
		}
		
		int iOccurenceStartNo = index + 2 * grpCount;
		int occurenceCount = Integer.parseInt(strArray[iOccurenceStartNo]);
		for (int i = 0; i < occurenceCount; i ++) {
			occurenceMap.put(strArray[iOccurenceStartNo + i * 2 + 1], strArray[iOccurenceStartNo + i * 2 + 2]);
		}
		
		// The + 1 steps over the occurrence count token itself.
		index = iOccurenceStartNo + occurenceCount * 2 + 1;
		int fieldsNumber = Integer.parseInt(strArray[index]);
		for (int i = 0; i < fieldsNumber; i++) {
			MandatoryField field = new MandatoryField(
                        Integer.parseInt(strArray[index + i * 3 + 1]),
                        strArray[index + i * 3 + 2],
                        Integer.parseInt(strArray[index + i * 3 + 3]));
		    fields.add(field);
            sampleValueMap.put(field.name, field.sampleValue);
		}
		
		// Each mandatory field took three tokens (index, name, sample value); the + 1 steps over
		// the count token.
		index = index + fieldsNumber * 3 + 1;
		fieldsNumber = Integer.parseInt(strArray[index]);
		for (int i = 0; i < fieldsNumber; i++) {
			lengthMap.put(strArray[index + 1 + i * 2], Integer.parseInt(strArray[index + 2 + i * 2]));
		}
		
		// After the fixed-length pairs come pad type, pad text and terminate type, in that order.
		index = index + fieldsNumber * 2 + 1;
		m_padType = Integer.parseInt(strArray[index++]);
		// getBytes uses the platform default charset, matching the new String call in getPadString
		// that serialize uses.
		m_padString = strArray[index++].getBytes();
		m_terminateType = Integer.parseInt(strArray[index++]);

		// serialize ends with a separator and split drops trailing empty tokens, so an empty
		// terminator leaves no token here; m_terminatorString then keeps its earlier value.
		if (index < strArray.length) {
			m_terminatorString = strArray[index++].getBytes();
		}
		
		return this;
	}
	
	/**
	 * Serialize the slot information into a separator-delimited string
	 */
	public String serialize() throws IOException {
		// Every value is followed by a separator, so names and strings must not contain |;
		// otherwise restore reads every later token from the wrong position.
		int grpCount = grpIndexMap.size();
		String toSave = new StringBuilder(serialVersionUID+BITMAP_SERILIZE_SEPERATOR).append(Integer.toString(m_prefixLength)).append(BITMAP_SERILIZE_SEPERATOR)
		.append(Integer.toString(m_prefixLengthMode)).append(BITMAP_SERILIZE_SEPERATOR)
		.append(Integer.toString(m_prefixLengthIncluded)).append(BITMAP_SERILIZE_SEPERATOR)
		.append(m_extraEncoding).append(BITMAP_SERILIZE_SEPERATOR)
		.append(Integer.toString(m_bitmapConvert)).append(BITMAP_SERILIZE_SEPERATOR)
		.append(Integer.toString(m_encodingOffset)).append(BITMAP_SERILIZE_SEPERATOR)
		.append(Integer.toString(m_inputLowerCase)).append(COMMA).append(Integer.toString(m_outputLowerCase)).append(BITMAP_SERILIZE_SEPERATOR)
		.append(Integer.toString(grpCount)).append(BITMAP_SERILIZE_SEPERATOR).toString();
		
		// The groups are written in the order they were added, and restore adds them back in
		// that order.
		Object[] keySet = grpIndexMap.keySet().toArray();
		for (int i = 0; i < grpCount; i ++) {
		    String key = (String)keySet[i];
		    toSave = new StringBuilder(toSave).append(key)
		    .append(BITMAP_SERILIZE_SEPERATOR).append(grpIndexMap.get(key).toString())
		    .append(BITMAP_SERILIZE_SEPERATOR).toString();
		}
		
		// occurenceMap and lengthMap are plain HashMaps, so their pairs come out in no fixed
		// order; restore puts them back into maps, so the order does not matter.
		int occurenceCount = occurenceMap.size();
		toSave = new StringBuilder(toSave).append(Integer.toString(occurenceCount))
		.append(BITMAP_SERILIZE_SEPERATOR).toString();
		
		keySet = occurenceMap.keySet().toArray();
		for(int i = 0; i < occurenceCount; i++) {
			String key = (String)keySet[i];
			toSave = new StringBuilder(toSave).append(key)
            .append(BITMAP_SERILIZE_SEPERATOR).append(occurenceMap.get(key).toString())
            .append(BITMAP_SERILIZE_SEPERATOR).toString();
		}
		
		
		int fieldsNumber = fields.size();
		toSave = new StringBuilder(toSave).append(Integer.toString(fieldsNumber)).append(BITMAP_SERILIZE_SEPERATOR).toString();
		for (int i = 0; i < fieldsNumber; i++) {
			MandatoryField field = fields.get(i);
			toSave = new StringBuilder(toSave)
                            .append(Integer.toString(field.index))
                            .append(BITMAP_SERILIZE_SEPERATOR)
                            .append(field.name)
                            .append(BITMAP_SERILIZE_SEPERATOR)
                            .append(Integer.toString(field.sampleValue))
                            .append(BITMAP_SERILIZE_SEPERATOR).toString();
		}
		
		int fixedLengthNumber = lengthMap.size();
		toSave = new StringBuilder(toSave).append(Integer.toString(fixedLengthNumber)).append(BITMAP_SERILIZE_SEPERATOR).toString();
		Set<String> fieldSet = lengthMap.keySet();
		for (Iterator<String> it = fieldSet.iterator(); it.hasNext();) {
			String name = it.next();
			int len = lengthMap.get(name).intValue();
			toSave = new StringBuilder(toSave)
                            .append(name)
                            .append(BITMAP_SERILIZE_SEPERATOR)
                            .append(Integer.toString(len))
                            .append(BITMAP_SERILIZE_SEPERATOR).toString();
		}
		
		// getPadString and getTerminatorString return "" when unset, which leaves an empty token
		// here.
		toSave = new StringBuilder(toSave)
                    .append(Integer.toString(m_padType))
                    .append(BITMAP_SERILIZE_SEPERATOR)
                    .append(getPadString())
                    .append(BITMAP_SERILIZE_SEPERATOR)
                    .append(Integer.toString(m_terminateType))
                    .append(BITMAP_SERILIZE_SEPERATOR)
                    .append(getTerminatorString())
                    .append(BITMAP_SERILIZE_SEPERATOR).toString();

		
		return toSave;
	}
	
	/**
	 * Returns a group name that has no occurrence entry keyed by that name. With several such
	 * groups, the first added is returned; returns null if there are none.
	 */
	public String getMandatoryGroup() {
	    Set<String> groupNames = grpIndexMap.keySet();
	    for(Iterator<String> it = groupNames.iterator(); it.hasNext();) {
	        String groupName = it.next();
	        if (occurenceMap.get(groupName) == null)
	            return groupName;
	    }
	    return null;
	}
	
	/**
	 * Appends to fields only. sampleValueMap is filled from fields in restore, so getSampleValue
	 * sees this sample value only after a serialize and restore round trip.
	 */
	public void addMandatoryField(int index, String name, int sampleValue) {
		fields.add(this.new MandatoryField(index, name, sampleValue));
	}
	
	/**
	 * Returns the boxed Integer, or null for an unknown name.
	 */
	public Object getSampleValue(String name) {
		return sampleValueMap.get(name);
	}
	
	public void addFixedLength(String name, int len) {
		lengthMap.put(name, len);
	}
	
	public int getFixedLength(String name) {
		Integer len = lengthMap.get(name);
		if (len != null)
			return len.intValue();
		// A result of 0 means no fixed length was recorded for the name.
		return 0;
	}

	public void setPrefixLength(int length) {
		m_prefixLength = length;
	}
	
	public int getPrefixLength() {
		return m_prefixLength;
	}

	public int getPrefixLengthMode() {
		return m_prefixLengthMode;
	}

	public void setPrefixLengthMode(int m_prefixLengthMode) {
		this.m_prefixLengthMode = m_prefixLengthMode;
	}

	public int getPrefixLengthIncluded() {
		return m_prefixLengthIncluded;
	}

	public void setPrefixLengthIncluded(int m_prefixLengthIncluded) {
		this.m_prefixLengthIncluded = m_prefixLengthIncluded;
	}
	
	public void setEncoding(String extraEncoding) {
		// Maps the text "null", in any case, to a real null, which is the form serialize writes
		// for a missing encoding.
		if (extraEncoding != null && extraEncoding.equalsIgnoreCase("null")) { //$NON-NLS-1$
			m_extraEncoding = null;
		} else {
			m_extraEncoding = extraEncoding;
		}
	}
	
	public String getEncoding() {
		// Normalizes the same way as setEncoding, because restore assigns the field directly.
		if (m_extraEncoding != null && m_extraEncoding.equalsIgnoreCase("null")) { //$NON-NLS-1$
			m_extraEncoding = null;
		}
		return m_extraEncoding;
	}
	
	public int getBitmapConvert() {
		return this.m_bitmapConvert;
	}
	
	public int getEncodingOffset() {
		return this.m_encodingOffset;
	}
	
	public void setBitmapConvert(int needConvert) {
		m_bitmapConvert = needConvert;
	}
	
	public void setEncodingOffset(int length) {
		this.m_encodingOffset = length;
	}
	
	/**
	 * Byte length of the text for one 64-bit group: 8 raw bytes, 16 for one-byte-per-character
	 * encodings, or 32 for UTF-16. An unknown charset name is treated as raw.
	 */
	public int getBitmapGrpLength() {
		if (m_extraEncoding == null || m_extraEncoding.length() <= 0 || m_extraEncoding.equalsIgnoreCase("null")) {
			return BIT_NUMBER_IN_BYTE;
		}
		if (m_extraEncoding.equalsIgnoreCase("UTF-8") || m_extraEncoding.equalsIgnoreCase("ASCII")) {
			return BIT_NUMBER_IN_BYTE * 2;
		} else if (m_extraEncoding.equalsIgnoreCase("UTF-16")) {
			return BIT_NUMBER_IN_BYTE * 4;
		}
		return BIT_NUMBER_IN_BYTE;
	}
	
	/**
	 * Decode one Bitmap group which is special for ISO8583Bitmap's temporary structure. which will not be used by normal bitmap actions.
	 */
	public byte[] decoding(byte[] grpBytes, LowerCase outValue) {
		try {
			// grpBytes must decode to at least 16 characters; pair i, at characters i*2 and i*2+1,
			// becomes byte i.
			String inStr = new String(grpBytes, 0, grpBytes.length, m_extraEncoding);
			int len = BIT_NUMBER_IN_BYTE ;
			byte[] bytes = new byte[len];

			for (int i = 0; i < len; i++) {
				try {
					String str = inStr.substring(i * 2, i * 2 + 2);				        
					// Any lowercase letter sets both the caller's flag and the stored input case,
					// so a later encoding call that selects the input setting keeps lowercase.
					if(useLowerCase(str))
					{
						outValue.setLowerCase(true);
						m_inputLowerCase = 1;
					}
					// Example: "0a" parses to 10, and "FF" parses to 255, which the byte cast
					// stores as -1.
					int decimal = Integer.parseInt(str, NUMBER_HEX_VALUE);
					bytes[i] = (byte) decimal;
				} catch (java.lang.NumberFormatException nfe) {
					// invalid hex pair leaves the byte as zero
				}
			}
			return bytes;
		} catch (UnsupportedEncodingException e) {
			return null;		
		}
	}

	/**
	 * True if str contains any of a to f; digits and uppercase letters do not count.
	 */
	private boolean useLowerCase(String str)
	{
	    int len = str.length();
	    for(int i = 0; i < len; i++)
		{
		    char c = str.charAt(i);
			if(LOWER_CASE_HEX_LETTERS.contains(c + "")) //$NON-NLS-1$
			{
			    return true;
			}
		}
	    return false;
	}
	
	/**
	 * Reads the bytes as one big-endian unsigned number: {0x01, 0x2C} gives 1*256 + 44 = 300, and
	 * a byte of -1 counts as 255. More than 8 bytes overflow the long.
	 */
	public long getBinFromBytes(byte []sLength) {
		long result = 0;
		long grpNumber = 0;
		for (int i = 0; i < sLength.length; i++) {
			result *= NUMBER_PER_BYTE;
			if (sLength[i] < 0) {
				grpNumber = NUMBER_PER_BYTE + sLength[i];
			} else {
				grpNumber = sLength[i];
			}
			result += grpNumber;
		}
		return result;
	}
	
	/**
	 * Big-endian unsigned bytes, the reverse of getBinFromBytes. Example: 300 in 2 bytes gives
	 * {0x01, 0x2C}; bytes above the length are dropped.
	 */
	public byte[] getBytesFromNumber(long number, int length) {
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			result[length - 1 - i] = (byte) (number % NUMBER_PER_BYTE);
			number /= NUMBER_PER_BYTE;
		}
		return result;
	}
	
	/**
	 * Parses the bytes as decimal text in the given charset. A null charset, an unknown charset
	 * and non-numeric text all return 0, the same as a real zero.
	 */
	public long getTextFromBytes(byte []sLength, String encoding) {
		if (encoding == null) {
			return 0;
		}
		
		try {
			return Long.parseLong(new String(sLength, encoding));
		} catch (NumberFormatException e) {
			return 0;
		} catch (UnsupportedEncodingException e) {
			return 0;
		}
	}
	
	public byte[] getBytesFromNumberText(long number, int numberDigitLength, String encoding) {
		if (encoding == null) {
			return new byte[0];
		}
		
		// The minimum and maximum integer digits are both numberDigitLength, so 42 with 4 digits
		// gives "0042", while 12345 gives "2345" because the high digits are cut.
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(0);
		format.setMaximumIntegerDigits(numberDigitLength);
		format.setMinimumIntegerDigits(numberDigitLength);
		format.setGroupingUsed(false);
		try {
			return format.format(number).getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}
	
	/**
	 * Turns 8 bytes into 16 hex characters in the bitmap's encoding. isResponse picks the output or
	 * input case setting, and null picks output. Uppercase only when bLower is false and the setting
	 * is 0; otherwise toHexString's lowercase stays.
	 */
	public byte[] encoding(byte[] binBytes, boolean bLower, Boolean isResponse) {
		// binBytes must hold at least 8 bytes; only the first 8 are read.
		int len = BIT_NUMBER_IN_BYTE;
		// Two hex characters per byte: 2 bytes in a one-byte encoding, 4 in UTF-16
		int pairLength = Math.max(2, getBitmapGrpLength() / len);
		byte[] bytes = new byte[len * pairLength];
		try {
			for (int i = 0; i < len; i++) {
				long aByte = binBytes[i];
				if (aByte < 0) {
					aByte = NUMBER_PER_BYTE + aByte;
				}
				// Example: the byte 0x0A becomes "a", is uppercased to "A" when allowed, and is
				// padded to "0A".
				String str = Integer.toHexString((int)aByte);
				int lowerCase;
				if(isResponse != null){
					lowerCase = isResponse.booleanValue() ? m_outputLowerCase : m_inputLowerCase;
				}
				else
				{
					lowerCase = m_outputLowerCase;
				}
				
				if(!bLower && lowerCase == 0)
				{
					str = str.toUpperCase();
				}
				else if(bLower && lowerCase == 1)
				{
					str = str.toLowerCase();
				}
				if (str.length() < 2) {
					str = "0" + str; //$NON-NLS-1$
				}
				byte[] byteArray = str.getBytes(m_extraEncoding);
				// A UTF-16 encoder puts a byte-order mark first, so the pair is in the last bytes.
				System.arraycopy(byteArray, byteArray.length - pairLength, bytes, i * pairLength, pairLength);
			}
			return bytes;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	
	/**
	 * Returns null unless m_bitmapConvert is 1 and an encoding is set. Otherwise it drops the
	 * prefix bytes, collects the rest of the stream up to its end, and passes those bytes, with
	 * this object, to ISO8583BitmapData.
	 */
	public ByteBuffer decode(InputStream input, LowerCase outValue) throws IOException {
		if (m_bitmapConvert != 1) {
			return null;
		}
		if (m_extraEncoding == null || m_extraEncoding.length() < 1 || m_extraEncoding.equalsIgnoreCase("null")) {
			return null;
		}
		ByteBuffer inBuffer = new ByteBuffer();
		if (m_prefixLength > 0) {
			byte [] buffer = new byte [m_prefixLength];
			// The prefix is only skipped; its value is not compared with the remaining length.
			input.read(buffer, 0, m_prefixLength);
		}
		int c;
		while ((c = input.read()) != -1) {
			inBuffer.append((byte)c);
		}
		ISO8583BitmapData bitmapData = new ISO8583BitmapData(this);
		ByteBuffer result =bitmapData.decoding(inBuffer.get(inBuffer.length()), outValue);
		return result;
	}
	
	/**
	 * Uses the same guards as decode, and converts the stream's bytes through ISO8583BitmapData
	 * with null passed as isResponse.
	 */
	public InputStream encode(ByteArrayOutputStream outStream, boolean bOutputLowerCase) {
		if (m_bitmapConvert != 1) {
			return null;
		}

		if (m_extraEncoding == null || m_extraEncoding.length() < 1 || m_extraEncoding.equalsIgnoreCase("null")) {
			return null;
		}
		
		ISO8583BitmapData bitmapData = new ISO8583BitmapData(this);
		byte[] result = bitmapData.encoding(outStream.toByteArray(), bOutputLowerCase, null);
		
		if (m_prefixLength > 0 && (m_extraEncoding == null || m_extraEncoding.isEmpty() || m_extraEncoding.equalsIgnoreCase("null"))) {
			byte[] output = new byte[result.length + m_prefixLength];
			System.arraycopy(Integer.toBinaryString(result.length).getBytes(), 0, output, 0, m_prefixLength);
			System.arraycopy(result, 0, output, m_prefixLength, result.length);
			return new ByteArrayInputStream(output);
		}
		byte[] output = bitmapData.encoding(outStream.toByteArray(), bOutputLowerCase, null);
		
		if (m_prefixLength <= 0) {
			return new ByteArrayInputStream(output);
		} 
		
		byte[] outBuffer = new byte[output.length+m_prefixLength];
		// Example: 16 bytes of text with a 2-byte prefix give {0x00, 0x10}, followed by the text.
		byte[] strLen = getBytesFromNumber(output.length, m_prefixLength);
		
		System.arraycopy(strLen, 0, outBuffer, 0, m_prefixLength);
		System.arraycopy(output, 0, outBuffer, m_prefixLength, output.length);
		return new ByteArrayInputStream(outBuffer);
	}
	
	public void setInputBitmapLowercase(int lowerCase){
		m_inputLowerCase = lowerCase;
	}
	
	public void setOutputBitmapLowercase(int lowerCase){
		m_outputLowerCase = lowerCase;
	}
	
	public int getInputBitmapLowerCase()
	{
		return m_inputLowerCase;
	}
	
	public int getOutputBitmapLowerCase(){
		return m_outputLowerCase;
	}
	
	public void setPadType(int nType) {
		m_padType = nType;		
	}
	
	public void setPadString(byte[] padding){
		m_padString = padding;
	}
	
	public void setTerminateType(int nType) {
		m_terminateType = nType;
	}
	public int getTerminateType() {
		return m_terminateType;
	}
	
	/**
	 * An unset pad gives "", so serialize writes an empty token rather than "null".
	 */
	public String getPadString(){
		if(m_padString == null){
			return "";//$NON-NLS-1$
		}
		return new String(m_padString);
	}
	
	public int getPadType(){
		return m_padType;
	}
	
	public String getTerminatorString(){
		if(m_terminatorString == null){
			return "";//$NON-NLS-1$
		}
		return new String(m_terminatorString);
	}
	
	public void setTerminator(byte[] strTerminator) {
		m_terminatorString = strTerminator;
	}
	
	/**
	 * Turns hex text back into bytes, for example "2030" into {0x20, 0x30}; an invalid pair leaves
	 * that byte 0. m_padString must already be set, by setPadString or restore, and have an even
	 * length.
	 */
	public byte[] getPadBytes(){
		byte [] result = new byte[m_padString.length / 2];
		
		String tmpString = new String(m_padString);
		for (int i = 0; i < m_padString.length; i += 2) {
			try {
				result[i/2] = (byte)Integer.parseInt(tmpString.substring(i, i + 2), NUMBER_HEX_VALUE);
			}
            catch (NumberFormatException nfe) {
            }
		}
		return result;
	}
	
	/**
	 * Converts the terminator text the same way getPadBytes converts the pad text, with the same
	 * preconditions on m_terminatorString.
	 */
	public byte[] getTerminatorBytes(){
		byte [] result = new byte[m_terminatorString.length / 2];
		
		String tmpString = new String(m_terminatorString);
		for (int i = 0; i < m_terminatorString.length; i += 2) {
			try {
				result[i/2] = (byte)Integer.parseInt(tmpString.substring(i, i + 2), NUMBER_HEX_VALUE);
			} catch (NumberFormatException nfe) {
			}
		}
		return result;
	}
}
