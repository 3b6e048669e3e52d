/*
 * Writes system.properties into a temporary folder and checks that ConfLoad reads it and that
 * load() reads it again.
 */
package com.eltevel.utils.conf;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfLoadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void write(String text) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "system.properties"));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void readsTheFileAndReloadsItsKeys() throws Exception {
		write("needAutoRefresh=false\nname=名字\nport=80\n");
		String dir = tmp.getRoot().getPath() + File.separator;
		// The folder path, with its trailing separator, is given as both directory arguments.
		ConfLoad conf = ConfLoad.getInstance(dir, dir, null, null);
		assertEquals("名字", conf.getParam("name"));
		// The new file drops name and changes port. After load(), port is 81 and name still
		// answers, so a reload keeps keys missing from the new file.
		write("port=81\n");
		conf.load();
		assertEquals("81", conf.getParam("port"));
		assertEquals("名字", conf.getParam("name"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aMissingFileFails() {
		// A file name that does not exist raises IllegalArgumentException.
		ConfLoad.getInstance("nothing-here.properties");
	}

}
