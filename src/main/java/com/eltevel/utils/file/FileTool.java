package com.eltevel.utils.file;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class FileTool {

	/**
	 * The class path root that holds these classes, ending in "/".
	 */
	public static String getClassPath() {
		try {
			File root = new File(FileTool.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return root.getPath() + "/";
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	public static List<String> readFile(String path, String encoding) throws IOException {
		return FileUtils.readLines(new File(path), encoding);
	}

	/**
	 * Writes one line per entry; missing parent folders are created.
	 */
	public static void writeFile(String path, String encoding, List<String> lines) throws IOException {
		FileUtils.writeLines(new File(path), encoding, lines);
	}
}
