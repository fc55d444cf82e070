package com.talnoro.iso8583;

import com.talnoro.a3.packetiser.ByteBuffer;
import com.ibm.rational.rit.spi.common.tree.ContainerNode;
import com.ibm.rational.rit.spi.common.tree.Node;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Tracks one 64-bit BitSet per bitmap group, keyed by group name. Positional lookups by index
 * follow the order in which the groups were put in grpMap: the mandatory group first.
 */
public class ISO8583BitmapData {
	    /** 
	    * The prefix of the Bit and in Bit field
	    */
		public static final String BIT_MASK_PREFIX = "Bit";
		
		/** 
		 * The length of byte is 2, character number of every byte
		 */
		public static final int BYTEARREY_LEN_PER_BYTE = 2; 
	    
	    private ISO8583Bitmap bitmap = null;
	    private final HashMap<String,BitSet> grpMap=new LinkedHashMap<String, BitSet>();

		public ISO8583BitmapData(ISO8583Bitmap bitmap){
			this.bitmap=bitmap;
		}
		
		/**
		 * The mandatory group gets a bitmap even when none of its fields are present.
		 */
		public void buildBitmapData(ContainerNode rootNode) {
			String mandatoryGrp = bitmap.getMandatoryGroup();
		    // the mandatory group always has a bitmap; an optional group is only
		    // put in the grpMap list when one of its fields is present
		    if (mandatoryGrp != null){
		    	grpMap.put(mandatoryGrp, new BitSet(ISO8583Bitmap.GROUP_BIT_NUM));
			}
		    
		    List<Node> children = rootNode.getChildren();
		    for (Node child : children){
		       // Children that belong to no bitmap group do not affect any bitmap.
		       String grpName = bitmap.getGroup(child.getName());
		       if (grpName == null )
		           continue;

		       if ( !grpMap.containsKey(grpName) ){
		           grpMap.put(grpName, new BitSet(ISO8583Bitmap.GROUP_BIT_NUM));
		           
		           // The first time a nested group appears, its own bit is set in the parent
		           // group. The parent is looked up without a null check, so it must already be in
		           // grpMap, for example as the mandatory group.
		           String parentGrpName = bitmap.getGroup(grpName);
		           if (parentGrpName != null){
			           int parentBitIndex = bitmap.getBitIndex(grpName);
			           BitSet parentBitSet = grpMap.get(parentGrpName);
			           parentBitSet.set(parentBitIndex);
		           }
		       }
		       
		       int bitIndex = bitmap.getBitIndex(child.getName());
		       BitSet bitset = grpMap.get(grpName);
		       bitset.set(bitIndex);
		    }
		}


		public int getGroupNum(){
			return grpMap.size();
		}

		public String getGroupName(int i)
		{
		    // The index follows the order in which the groups were put in grpMap.
		    return (String) grpMap.keySet().toArray()[i];
		}

		/**
		 * Builds a three-digit name for 0..999. For example, i=5 gives 1005, then "005", so
		 * "Bit005"; i=123 gives "Bit123".
		 */
		public String getBitmaskName(int i)
		{
		    // the bitname is like of Bit000/Bit999 
		    Integer number=1000+i;
		    return BIT_MASK_PREFIX+number.toString().substring(1);
		}

		/*
		 * the 0/1 value of a bitmask in a group
		 */
		public int getBitmaskValue(int i)
		{
		    // Maps a flat bit index to a group and an offset within it. For example, i=70 gives
		    // group 1, bit 6.
		    int grpNum = i/ISO8583Bitmap.GROUP_BIT_NUM;
		    int bitNum = i-grpNum*ISO8583Bitmap.GROUP_BIT_NUM;

		    String grpName = (String) grpMap.keySet().toArray()[grpNum];
		    boolean value = grpMap.get(grpName).get(bitNum);
		    return value?1:0;
		}
		    
		/*
		 * index of a group in to parent node's children
		 */
		public int getGrpNodeIndex(int i)
		{
		    // i indexes grpMap, as getGroupName does; the stored value is the child position of that
		    // group under the root.
		    HashMap<String,Integer> grpIndexMap=bitmap.getGrpIndexMap();
		    String grpName = getGroupName(i);
		    return grpIndexMap.get(grpName).intValue();
		}

		public ByteBuffer decoding(byte[] inBytes, LowerCase outValue){
			 ByteBuffer rawData = new ByteBuffer(inBytes);
		       
		   // Input layout is the header bytes, then the mandatory bitmap of len bytes, then one
		   // len-byte bitmap per nested group whose bit is set, then the rest of the data.
		   int offset=bitmap.getEncodingOffset();
		   if (inBytes.length<offset){
			 return rawData;  
		   }
		   
		     String encoding = bitmap.getEncoding();
		     // When there is no encoding, no header offset, or too little data, the input is
		     // returned unconverted.
		     if (encoding == null || encoding.isEmpty() || rawData == null || offset<=0){
		       return rawData;
		      }
		    
		    String mandatoryGrp = bitmap.getMandatoryGroup();
		    int len=bitmap.getBitmapGrpLength();
		    if (rawData.length()<len+offset){
		    	return rawData;
		    }
		    
		     ByteBuffer result = new ByteBuffer();
		     
		     // copy the leading offset bytes unchanged
		     result.append(rawData.get(offset));
		     rawData.delete(offset);
		     // the encoding field can be char type too (which must have a byte type at first),
		     //    so the length of data bytes = bitmap data length, which is different from the definition of bitmap.getLength()
		     byte[] grpBytes = rawData.get(len);
		     byte[] binBytes = bitmap.decoding(grpBytes, outValue);
		     result.append(binBytes);
		     rawData.delete(len);
		     
		     BitSet bitSet = getBitSet(binBytes);
		     // The mandatory bitmap must be in grpMap before existed() is queried, because nested
		     // groups are found through its bits.
		     grpMap.put(mandatoryGrp, bitSet);
		     
		     HashMap<String, Integer> grpIndexMap=bitmap.getGrpIndexMap();
		     Set<String> keySet = grpIndexMap.keySet();
		      Iterator<String> it = keySet.iterator();
		      while (it.hasNext()) {
		        String grpName = it.next();
		        int bitNumber = bitmap.getBitNumber(grpName) - 1;
		        if (existed(bitNumber)) {       
		        	// Too little data for this group yet: the input is returned unconverted, as it is
		        	// for the mandatory group.
		        	if (rawData.length()<len){
		        		return new ByteBuffer(inBytes);
		        	}
		        	grpBytes = rawData.get(len);
		        	binBytes = bitmap.decoding(grpBytes, outValue); 
		        	result.append(binBytes);
				    rawData.delete(len);
		       
				    grpMap.put(grpName, getBitSet(binBytes));//bit name will not be used here, so put a bitset instead of a map in grpMap
		      }
		    }
		     
		     // Bytes after the bitmaps are copied unchanged.
		     result.append(rawData.get(rawData.length()));
		     return result;
	     }
		
		/**
		 * Reads at most the first 8 bytes, so at most 64 bits. The most significant bit of byte i
		 * becomes index i*8. For example, byte 0x80 sets index 0 and byte 0x01 sets index 7.
		 */
		private BitSet getBitSet(byte[] binBytes){
			 BitSet result=new BitSet(ISO8583Bitmap.GROUP_BIT_NUM);
		     
			 int len=binBytes.length>ISO8583Bitmap.BIT_NUMBER_IN_BYTE?ISO8583Bitmap.BIT_NUMBER_IN_BYTE:binBytes.length;
		     try{
		      for (int i=0;i<len;i++){
		       long value= binBytes[i];
		       // Turns a signed byte into 0..255.
		       if (value<0)
		        value+=ISO8583Bitmap.NUMBER_PER_BYTE;
		       for (int j=0;j<ISO8583Bitmap.BIT_NUMBER_IN_BYTE;j++){
		        if((value %2)>0)
		         result.set(i*ISO8583Bitmap.BIT_NUMBER_IN_BYTE+ISO8583Bitmap.BIT_NUMBER_IN_BYTE-1-j);
		        value= value>>1;
		        // Once the remaining high bits are zero, no further bits can be set.
		        if (value<=0)
		         break;
		        }
		      }
		      return result;
		     }catch (Exception e){
		      //nop
		     }
		     return result;
		}

		private boolean existed(int bitNumber) {
			 // bitNumber counts from 0 over all groups, in the order they were put in grpMap. Indexes
			 // outside 0..128 are reported as not set. An empty grpMap also gives false.
			 if (bitNumber<0||bitNumber>128){
			  return false;
			  }
			  
			  Set<String> keySet = grpMap.keySet();
			  Iterator<String> it = keySet.iterator();
			  int i=0;
			 while (it.hasNext()){
			  String grpName = it.next();
			  //group the bitNumber needs, 0-63, 64-127
			  if (bitNumber<ISO8583Bitmap.GROUP_BIT_NUM*(i+1)){
			   BitSet bitset=grpMap.get(grpName);
			   return bitset.get(bitNumber-ISO8583Bitmap.GROUP_BIT_NUM*i);
			  }
			  i++;
			 }    
			 return false;
		}

		
		public byte[] encoding(byte[] preSendBuffer, boolean bLower, Boolean isResponse) {
			String encoding = bitmap.getEncoding();
			// The output mirrors decoding: header bytes, then the mandatory bitmap, then bitmaps
			// for the nested groups that are present, then the remaining data.
			int offset=bitmap.getEncodingOffset();
		     if (encoding == null || encoding.isEmpty() || preSendBuffer == null || offset<=0){
		       return preSendBuffer;
		      }
		     
		     ByteBuffer result=new ByteBuffer();
		     ByteBuffer buffer=new ByteBuffer(preSendBuffer);
		     
		     // copy the leading offset bytes unchanged
		     int len = bitmap.getEncodingOffset();
		     result.append(buffer.get(len));
		     buffer.delete(len);
			     
		    String mandatoryGrp = bitmap.getMandatoryGroup();
		    // the group is 8 bytes before it is encoded as hex text
		    len = ISO8583Bitmap.BIT_NUMBER_IN_BYTE;
		    byte binBytes[]=buffer.get(len);
		    // The bitset is taken from the raw bytes before encoding, so existed() sees the actual
		    // bits.
		    grpMap.put(mandatoryGrp, getBitSet(binBytes));//bit name will not be used here, so put a bitset instead of a map in grpMap
		    
		    // encode the value of mandatoryGrp
		    buffer.delete(len);
		    byte[] grpBytes = bitmap.encoding(binBytes, bLower, isResponse);
		    result.append(grpBytes);
		    
		    HashMap<String, Integer> grpIndexMap=bitmap.getGrpIndexMap();
		    Set<String> keySet = grpIndexMap.keySet();
		     Iterator<String> it = keySet.iterator();
		     while (it.hasNext()) {
		       String grpName = it.next();
		       int bitNumber = bitmap.getBitNumber(grpName) - 1;
		       if (existed(bitNumber)) {     
		    	 // encode the value of grpName and put the bitset to grpMap
		    	 binBytes = buffer.get(len);
		    	 grpMap.put(grpName, getBitSet(binBytes));//bit name will not be used here, so put a bitset instead of a map in grpMap
		    	 grpBytes = bitmap.encoding(binBytes, bLower, isResponse);
		    	 result.append(grpBytes);
		    	 buffer.delete(len);
		    }		
		   }
		     
		     result.append(buffer.get(buffer.length()));
		     return result.get(result.length());
		    }
	}
