package com.eltevel.utils.lang;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * 简单的HTTP GET
 */
public class HttpClient {

	private String url;

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the response body as UTF-8 text; an error status throws IOException
	 */
	public String get() throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}
}
