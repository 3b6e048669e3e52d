/*
 * Cursor over a string that reads single chars, fixed-length substrings, or runs sized by an
 * approximate byte budget. Every read moves the shared position, and setIndex or setData change
 * where the next read starts.
 */
package com.eltevel.utils.lang;

/**
 * 字符流读取类
 */
public class CharStream {
	private String data;
	private int position;

	public CharStream(String data) {
		this.data = data;
		this.position = 0;
	}

	private int getCharByteLength(char c) {
		int byteLength = 2;

		if (c >= '\u4e00' && c <= '\u9fbb')
			byteLength = 2;
		else if (c >= '\uff00' && c <= '\uffef')
			byteLength = 2;
		else if (c >= '!' && c <= '~')
			byteLength = 1;
		else if (c >= '\u00a1' && c <= '\u00ff')
			byteLength = 1;
		return byteLength;
	}

	public String getData() {
		return data;
	}

	public int getIndex() {
		return position;
	}

	public char read() {
		// 如果到结尾，结束
		if (position >= data.length())
			return (char) -1;

		return data.charAt(position++);
	}

	/**
	 * Example: data "abcdef" at position 4, read(5) returns "ef" and clamps the position to 6; the
	 * next call returns null.
	 */
	public String read(int length) {
		int oldPosition = position;
		position += length;

		if (position > data.length())
			position = data.length();

		if (oldPosition == position)
			return null;

		return data.substring(oldPosition, position);
	}

	/**
	 * 根据字节长度读取字符串
	 * 
	 * @param length
	 *            注意：读取的位置是从当前位置向后length个字节
	 * @return
	 */
	public String readByBytes(int length) {
		int readByteLength = 0;
		int startPosition = position;

		while (true) {
			char c = read();
			if (c == (char) -1)
				break;

			try {
				readByteLength += getCharByteLength(c);
			} catch (Exception e) {
			}

			if (readByteLength >= length)
				break;
		}

		return subString(startPosition, position);
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setIndex(int position) {
		this.position = position;
	}

	public String subString(int startPosition, int endPosition) {
		return data.substring(startPosition, endPosition);
	}
}
