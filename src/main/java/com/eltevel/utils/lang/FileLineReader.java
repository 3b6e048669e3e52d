package com.eltevel.utils.lang;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 按行读取文件; the file is closed when the end is reached.
 */
public class FileLineReader {

	private BufferedReader reader;

	public FileLineReader(String path, String encoding) throws IOException {
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), encoding));
	}

	/**
	 * @return the next line, or null at the end of the file
	 */
	public String ReadLine() throws IOException {
		if (reader == null) {
			return null;
		}
		String line = reader.readLine();
		if (line == null) {
			reader.close();
			reader = null;
		}
		return line;
	}
}
