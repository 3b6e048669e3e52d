/*
 * Holds the 48-byte header of a binary message and converts it to and from bytes. parse reads nine
 * fields from fixed offsets in little-endian order, and getBytes writes them back to the same
 * offsets, so the two methods mirror each other. getIntValue and getLongValue are the shared
 * little-endian decoders that parse uses. The setters fill the fields before getBytes is called.
 */
package com.eltevel.msn.model;

/**
 * Binary Header ,the 1st part of Binary Message From MSN server to client
 */

public class BinaryHeader {
	
	private int sessionId;// the session Id
	private int identifier;
	/**
	 * Eight bytes on the wire, at offset 8.
	 */
	private long dataOffset;//case multiDataChunk messages 
	/**
	 * Eight bytes on the wire, at offset 16.
	 */
	private long totalDataSize;//case multiDataChunk messages 
	private int messageLength;//the length of Binary Data 
	/**
	 * Four bytes at offset 0x1C.
	 */
	private int flag;				
	private int AKLIdentifier;
	private int AKLUniqueId;
	private long AKLDataSize;

	/**
	 * Reads length bytes starting at position as a little-endian value, with the byte at position
	 * as the lowest. The loop walks backwards and shifts each byte by eight bits for each step
	 * away from position. For example, {0x01,0x02,0x00,0x00} gives 0x0201 = 513. The bytes fill
	 * separate bit ranges, so += acts like OR. With length 4, a last byte of 0x80 or more sets the
	 * sign bit and gives a negative int.
	 */
	public static int getIntValue(byte[] bytes,int position,int length){
		int i;
		int returnValue = 0;
		for(i=position+length-1;i>=position;i--){
			int n = (i-position)*8;
			if(n > 0){
				// The & 0xff masks out sign extension, so a negative byte such as 0xFF adds 255
				// and not -1.
				returnValue += (bytes[i] & 0xff) << n;
			}else{
				returnValue += bytes[i] & 0xff;
			}
		}
		return returnValue;
	}
	
	/**
	 * Works the same way as getIntValue but sums into a long, so lengths up to 8 bytes keep every
	 * bit.
	 */
	public static long getLongValue(byte[] bytes,int position,int length){
		int i;
		long returnValue = 0;
		for(i=position+length-1;i>=position;i--){
			int n = (i-position)*8;
			if(n > 0){
				// The cast to long comes before the shift: an int shift of 32 or more would wrap
				// modulo 32 and put high bytes in the wrong place.
				returnValue += ((long)(bytes[i] & 0xff)) << n;
			}else{
				returnValue += bytes[i] & 0xff;
			}
		}
		return returnValue;
	}
	
	public long getAKLDataSize() {
		return AKLDataSize;
	}

	public int getAKLIdentifier() {
		return AKLIdentifier;
	}

	public int getAKLUniqueId() {
		return AKLUniqueId;
	}

	/**
	 * Builds a new 48-byte array on each call, lowest byte first for every field. The comments in
	 * the array give the hex offsets, and these match the offsets parse reads.
	 */
	public byte[] getBytes(){

		byte[] msnBytes = {
			/*0*/(byte) ((sessionId) & 0xff),
			/*1*/(byte) ((sessionId >> 8)  & 0xff),
			/*2*/(byte) ((sessionId >> 16)  & 0xff),
			/*3*/(byte) ((sessionId >> 24)  & 0xff),
			/*4*/(byte) (identifier & 0xff),
			/*5*/(byte) ((identifier >> 8) & 0xff),
			/*6*/(byte) ((identifier >> 16) & 0xff),
			/*7*/(byte) ((identifier >> 24) & 0xff),
			/*8*/(byte) (dataOffset & 0xff),
			/*9*/(byte) ((dataOffset >> 8) & 0xff),
			/*A*/(byte) ((dataOffset >> 16) & 0xff),
			/*B*/(byte) ((dataOffset >> 24) & 0xff),
			/*C*/(byte) ((dataOffset >> 32) & 0xff),
			/*D*/(byte) ((dataOffset >> 40) & 0xff),
			/*E*/(byte) ((dataOffset >> 48) & 0xff),
			/*F*/(byte) ((dataOffset >> 56) & 0xff),
			/*10*/(byte) (totalDataSize & 0xff),
			/*11*/(byte) ((totalDataSize >> 8) & 0xff),
			/*12*/(byte) ((totalDataSize >> 16) & 0xff),
			/*13*/(byte) ((totalDataSize >> 24) & 0xff),
			/*14*/(byte) ((totalDataSize >> 32) & 0xff),
			/*15*/(byte) ((totalDataSize >> 40) & 0xff),
			/*16*/(byte) ((totalDataSize >> 48) & 0xff),
			/*17*/(byte) ((totalDataSize >> 56) & 0xff),
			/*18*/(byte) (messageLength & 0xff),
			/*19*/(byte) ((messageLength >> 8) & 0xff),
			/*1A*/(byte) ((messageLength >> 16) & 0xff),
			/*1B*/(byte) ((messageLength >> 24) & 0xff),
			/*1C*/(byte) (flag & 0xff),
			/*1D*/(byte) ((flag >> 8) & 0xff),
			/*1E*/(byte) ((flag >> 16) & 0xff),
			/*1F*/(byte) ((flag >> 24) & 0xff),
			/*20*/(byte) (AKLIdentifier & 0xff),
			/*21*/(byte) ((AKLIdentifier >> 8) & 0xff),
			/*22*/(byte) ((AKLIdentifier >> 16) & 0xff),
			/*23*/(byte) ((AKLIdentifier >> 24) & 0xff),
			/*24*/(byte) (AKLUniqueId & 0xff),
			/*25*/(byte) ((AKLUniqueId >> 8) & 0xff),
			/*26*/(byte) ((AKLUniqueId >> 16) & 0xff),
			/*27*/(byte) ((AKLUniqueId >> 24) & 0xff),
			/*28*/(byte) (AKLDataSize & 0xff),
			/*29*/(byte) ((AKLDataSize >> 8) & 0xff),
			/*2A*/(byte) ((AKLDataSize >> 16) & 0xff),
			/*2B*/(byte) ((AKLDataSize >> 24) & 0xff),
			/*2C*/(byte) ((AKLDataSize >> 32) & 0xff),
			/*2D*/(byte) ((AKLDataSize >> 40) & 0xff),
			/*2E*/(byte) ((AKLDataSize >> 48) & 0xff),
			/*2F*/(byte) ((AKLDataSize >> 56) & 0xff)};
		return msnBytes;
	}

	public long getDataOffset() {
		return dataOffset;
	}

	public int getFlag() {
		return flag;
	}

	public int getIdentifier() {
		return identifier;
	}

	public int getMessageLength() {
		return messageLength;
	}

	public int getSessionId() {
		return sessionId;
	}

	public long getTotalDataSize() {
		return totalDataSize;
	}

	/**
	 * Overwrites every field from the first 48 bytes and ignores any bytes after them.
	 */
	public void parse(byte[] bytes){
		
		// Fewer than 48 bytes would index past the array while decoding, so this fails early with
		// a RuntimeException.
		if(bytes.length<48){
			throw new RuntimeException("byte[] length isnt fit for parse,must not less than 48");
		}
		// Always 0, so the header has to sit at the start of the array.
		int position = 0;
		sessionId = getIntValue(bytes, position, 4);
		identifier = getIntValue(bytes, position+4, 4);
		dataOffset = getLongValue(bytes, position+8, 8);
		totalDataSize = getLongValue(bytes, position+16, 8);
		messageLength = getIntValue(bytes, position+24, 4);
		flag = getIntValue(bytes, position+28, 4);
		AKLIdentifier = getIntValue(bytes, position+32, 4);
		AKLUniqueId = getIntValue(bytes, position+36, 4);
		AKLDataSize = getLongValue(bytes, position+40, 8);
		
	}

	public void setAKLDataSize(long dataSize) {
		AKLDataSize = dataSize;
	}

	public void setAKLIdentifier(int identifier) {
		AKLIdentifier = identifier;
	}

	public void setAKLUniqueId(int uniqueId) {
		AKLUniqueId = uniqueId;
	}

	public void setDataOffset(long dataOffset) {
		this.dataOffset = dataOffset;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public void setMessageLength(int messageLength) {
		this.messageLength = messageLength;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public void setTotalDataSize(long totalDataSize) {
		this.totalDataSize = totalDataSize;
	}

	/**
	 * Puts each field on its own line, separated by "\n\r".
	 */
	public String toString(){
		return "sessionId:"+sessionId+"\n\r" +
				"identifier:"+identifier+"\n\r" +
				"dataOffset:"+dataOffset+"\n\r" +
				"totalDataSize:"+totalDataSize+"\n\r" +
				"messageLength:"+messageLength+"\n\r" +
				"flag:"+flag+"\n\r" +
				"AKLIdentifier:"+AKLIdentifier+"\n\r" +
				"AKLUniqueId:"+AKLUniqueId+"\n\r" +
				"AKLDataSize:"+AKLDataSize+"\n\r";
	}
}
