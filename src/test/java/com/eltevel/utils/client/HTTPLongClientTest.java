/*
 * Exercises HTTPLongClient's static GET, POST, HEAD and multipart helpers, a pooled instance's
 * download, and the error report file. All requests go to BaseClientTest's echo server, which this
 * class starts and stops through that class's static methods, so the two classes share its server
 * and base fields.
 */
package com.eltevel.utils.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eltevel.utils.error.report.ToodouErrorTool;

/** HTTPLongClient against BaseClientTest's local server, which answers with the method, query and body it got. */
public class HTTPLongClientTest {

	private static String base;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws IOException {
		// base is set only once the server is bound, so it is copied after the start.
		BaseClientTest.startServer();
		base = BaseClientTest.base;
	}

	@AfterClass
	public static void stopServer() {
		BaseClientTest.stopServer();
	}

	@Test
	public void getPostHeadMultipartAndDownload() throws IOException {
		assertEquals("GET q=1 ", HTTPLongClient.getUrlContent(base + "/a?q=1", true, "UTF-8"));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tag", Arrays.asList("x", "y"));
		// Params go form-encoded in the body, and a list value is repeated once per element; the
		// null is the absent query.
		assertEquals("POST null tag=x&tag=y", HTTPLongClient.getUrlContent(base + "/a", false, params, "UTF-8"));
		assertTrue(HTTPLongClient.isExists(base + "/a"));
		assertFalse(HTTPLongClient.isExists(base + "/missing"));

		File file = folder.newFile("up.txt");
		FileUtils.writeStringToFile(file, "file body", "UTF-8");
		params.put("tag", "z");
		String multipart = HTTPLongClient.postFile(base + "/up", "upload", file, params, "UTF-8");
		// (?s) lets .* cross the line breaks of the multipart body.
		assertTrue(multipart, multipart.matches("(?s)POST null .*name=\"tag\".*z.*name=\"upload\"; filename=\"up.txt\".*file body.*"));

		HTTPLongClient pooled = HTTPLongClient.newInstance(500, 1000);
		assertEquals("GET d=1 ", new String(pooled.download(base + "/d?d=1", Arrays.asList("c=1")), "UTF-8"));
	}

	@Test
	public void aFailedRequestThrowsAndIsReportedToTheErrorFile() throws Exception {
		// Error lines go to files in the temporary folder whose names start with errorReport.
		ToodouErrorTool.changeReportFile(folder.getRoot() + "/errorReport");
		try {
			HTTPLongClient.newInstance(1000).geturlcontent(base + "/missing", true, "UTF-8");
			fail();
		} catch (RuntimeException expected) {
			assertEquals("java.io.IOException: httpStatus:404", expected.getMessage());
		}
		File[] files = folder.getRoot().listFiles((java.io.FilenameFilter) (dir, name) -> name.startsWith("errorReport."));
		String lines = FileUtils.readFileToString(files[0], "UTF-8");
		// The expected line joins its fields with || and ends with the same exception text the
		// caller saw.
		assertTrue(lines, lines.contains("||error||http||127.0.0.1||-1||" + base + "/missing||java.io.IOException: httpStatus:404"));
	}
}
