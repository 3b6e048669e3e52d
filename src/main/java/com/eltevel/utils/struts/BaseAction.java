/*
 * Base for Struts 2 actions. The framework injects the servlet request, response and session
 * through the Aware setters, and the redirect and write helpers then use those fields. execute
 * returns SUCCESS unless a subclass overrides it.
 */
package com.eltevel.utils.struts;

import com.opensymphony.xwork2.Action;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.apache.struts2.interceptor.SessionAware;

public abstract class BaseAction implements Action, ServletRequestAware, ServletResponseAware, SessionAware {

	protected HttpServletRequest req;

	protected HttpServletResponse res;

	protected Map<String, Object> sess;

	protected final Logger log = Logger.getLogger(this.getClass());

	@Override
	public String execute() {
		return SUCCESS;
	}

	protected void sendRedirect(String url) {
		try {
			// The context path is prefixed, so a context of /shop and a url of /login redirect to
			// /shop/login.
			res.sendRedirect(req.getContextPath() + url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setServletRequest(HttpServletRequest req) {
		this.req = req;
	}

	@Override
	public void setServletResponse(HttpServletResponse res) {
		this.res = res;
	}

	@Override
	public void setSession(Map sess) {
		this.sess = sess;
	}

	protected void writeRes(String json) {
		try {
			// Writes the text as-is, using whatever content type and encoding the response already
			// has.
			res.getWriter().write(json);
		} catch (IOException e) {
			this.log.info(e.getMessage());
			e.printStackTrace();
		}
	}
}
