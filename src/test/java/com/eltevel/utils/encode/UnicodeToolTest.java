package com.eltevel.utils.encode;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class UnicodeToolTest {

	@Test
	public void convertsBetweenTextAndEscapes() {
		assertEquals("\\u6e4a\\u0041", UnicodeTool.str2Unicode("湊A"));
		assertEquals("湊A", UnicodeTool.unicode2Str("\\u6e4a\\u0041"));
		assertEquals("&#28234;", UnicodeTool.unicodeConvert16("\\u6e4a"));
		// uppercase hex digits, and text between escapes, are read as they are
		assertEquals("湊A", UnicodeTool.unicode2Str("\\u6E4A\\u0041"));
		assertEquals("a湊 b", UnicodeTool.unicode2Str("a\\u6e4a b"));
		assertEquals("a&#28234; b", UnicodeTool.unicodeConvert16("a\\u6e4a b"));
		// Hangul is outside GBK; Chinese stays
		assertEquals("a&#54620;中", UnicodeTool.korea2Unicode16("a한中"));
		// each reference ends, so a digit after it stays a digit
		assertEquals("&#163;12", UnicodeTool.korea2Unicode16("£12"));
		// chars from U+8000 up keep their own 4 digits, lower ones are padded to 4; fullwidth becomes ASCII
		assertEquals("A\\ud55c\\u6e4a\\u00e9B", UnicodeTool.utf8ToUnicode("A한湊éＢ"));
	}

	@Test
	public void mainWritesHanwenAsGbkWithReferences() throws Exception {
		File out = new File("C:/hanwen_output.html");
		try {
			UnicodeTool.main(new String[0]);
			List<String> lines = FileUtils.readLines(out, "gbk");
			assertEquals("中文湊字", lines.get(0));
			assertEquals("&#54620;&#44397;&#50612; &#47928;&#51109;", lines.get(1));
		} finally {
			FileUtils.deleteQuietly(out.getAbsoluteFile().getParentFile());
		}
	}
}
