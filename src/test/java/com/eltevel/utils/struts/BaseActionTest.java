/*
 * Tests BaseAction behind CharactorFilter and MyFilterDispatcher in Jetty. EchoAction writes back
 * its name parameter and the request encoding chosen by the filter, so a plain GBK form and a
 * UTF-8 ajax post can be checked in one request each.
 */
package com.eltevel.utils.struts;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Test;

import com.eltevel.utils.struts.extend.CharactorFilter;
import com.eltevel.utils.struts.extend.MyFilterDispatcher;
import com.eltevel.utils.web.JettyTestSupport;

public class BaseActionTest {

	/** The action of struts.xml: writes back its parameter and the request's encoding. */
	public static class EchoAction extends BaseAction {
		private String name;

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String execute() {
			// req and writeRes are provided by BaseAction. The encoding printed is the one the
			// filter set on the request.
			writeRes(name + "|" + req.getCharacterEncoding());
			return NONE;
		}
	}

	private final JettyTestSupport jetty = new JettyTestSupport();

	@After
	public void stop() throws Exception {
		jetty.stopAll();
	}

	@Test
	public void actionBehindCharactorFilterReadsGbkFormsAndUtf8AjaxPosts() throws Exception {
		// The servlet is empty: .action requests are answered by the dispatcher filter.
		ServletContextHandler app = JettyTestSupport.webApp(new HttpServlet() {
		});
		// CharactorFilter is added first so the request encoding is set before the dispatcher
		// reads the parameters.
		JettyTestSupport.filter(app, CharactorFilter.class);
		JettyTestSupport.filter(app, MyFilterDispatcher.class);
		String url = jetty.start(app) + "/echo.action";
		String form = "application/x-www-form-urlencoded";

		// A form without a charset is expected to be read as GBK, so the name is GBK-encoded and
		// the response is read back as GBK.
		HttpURLConnection gbk = JettyTestSupport.call(url, ("name=" + URLEncoder.encode("中文", "GBK")).getBytes(),
				"Content-Type", form);
		assertEquals("中文|GBK", JettyTestSupport.text(gbk, "GBK"));

		// The XMLHttpRequest header and the UTF-8 charset lead the filter to UTF-8 for this
		// request.
		HttpURLConnection ajax = JettyTestSupport.call(url, ("name=" + URLEncoder.encode("中文", "UTF-8")).getBytes(),
				"Content-Type", form + "; charset=UTF-8", "X-Requested-With", "XMLHttpRequest");
		assertEquals("中文|UTF-8", JettyTestSupport.text(ajax, "UTF-8"));
	}
}
