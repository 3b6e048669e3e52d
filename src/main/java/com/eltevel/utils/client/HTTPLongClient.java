/*
 * Wraps a pooled Commons HttpClient (3.x API) to send GET, POST and HEAD requests and multipart
 * uploads, returning response bodies as strings or bytes. A default instance built in the static
 * initializer backs all the static methods, and newInstance creates independent clients, each with
 * its own connection pool. Every request method follows the same path. It gets the shared client
 * through gethttpclient, builds a method with a per-request charset and read timeout, sets
 * headers, executes, accepts only 200 or 301 to 399, and releases the connection in finally. HTTP
 * and I/O failures are logged, optionally reported, and rethrown as RuntimeException, while other
 * failures return null or false. The configuration setters only change fields, and reinit must run
 * afterwards to build a client from them.
 */
package com.eltevel.utils.client;

import com.eltevel.utils.error.report.ToodouErrorTool;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HTTPLongClient {
    private static final Logger logger = Logger.getLogger(HTTPLongClient.class);
    /**
     * Passed to the retrying overloads as retryNum, and those loops make one more attempt after
     * the loop ends, so the default gives up to two attempts in all.
     */
    private static final int DEFAULT_HTTP_EXCEPTION_RETRY_NUM = 1;
    /**
     * Stays null until the static block at the end of the class runs. That block comes after this
     * initializer in the text, so the null is assigned first and then overwritten with the real
     * instance.
     */
    private static HTTPLongClient instance = null;

    /**
     * Replaced whole by each reinit call, and shared by every request made through this instance.
     */
    private HttpClient httpClient = null;
    /**
     * Time in milliseconds of the last idle-connection sweep. It starts at 0, so the first
     * gethttpclient call always runs a sweep.
     */
    private long lastUpdateTime = 0L;
    /**
     * Milliseconds. reinit applies it both as the socket connect timeout and as the wait for a
     * free pooled connection.
     */
    private int connectTimeout = 1000;
    /**
     * Read timeout in milliseconds. Requests copy it from the client params onto their own method
     * params.
     */
    private int soTimeout = 2000;
    private int maxConnectionsPerHost = 100;
    private int maxTotalConnections = 1000;
    /**
     * When true, each caught failure is also passed to ToodouErrorTool.reportError under the
     * category "http", along with the host and the URL.
     */
    private boolean reportError = true;

    /**
     * One hour in milliseconds: the minimum gap between idle-connection sweeps in gethttpclient.
     */
    private static final long PERIOD_TIME = 3600000L;

    /**
     * Each constructor stores its arguments before calling reinit, because reinit reads the fields
     * to build the client and its pool.
     */
    private HTTPLongClient() {
        this.reinit();
    }

    /**
     * Protected, unlike the other constructors, so a subclass can create a client with a custom
     * read timeout while keeping the other defaults.
     */
    protected HTTPLongClient(int soTimeout) {
        this.soTimeout = soTimeout;
        this.reinit();
    }

    private HTTPLongClient(int connectTimeout, int soTimeout) {
        this.soTimeout = soTimeout;
        this.connectTimeout = connectTimeout;
        this.reinit();
    }

    private HTTPLongClient(int connectTimeout, int soTimeout, int maxConnectionsPerHost, int maxTotalConnections) {
        this.soTimeout = soTimeout;
        this.connectTimeout = connectTimeout;
        this.maxConnectionsPerHost = maxConnectionsPerHost;
        this.maxTotalConnections = maxTotalConnections;
        this.reinit();
    }

    /**
     * Records the time before closing anything, so a sweep that throws still waits a full period
     * before the next attempt. closeIdleConnections(1L) closes every pooled connection that has
     * been idle for more than one millisecond. In practice that is every connection not in use at
     * that moment. Errors are only logged.
     */
    private synchronized void checkReleaseConnection() {
        this.lastUpdateTime = System.currentTimeMillis();
        try {
            this.httpClient.getHttpConnectionManager().closeIdleConnections(1L);
            if (logger.isInfoEnabled()) {
                logger.info("free connections successfully!");
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Used only to label error reports. It returns "" when the method is still null, for example
     * when the constructor rejected the URL, or when the URI cannot be parsed. Looking up the host
     * therefore never throws inside a catch block.
     */
    private static String getHostAddr(HttpMethod method) {
        String host = "";
        try {
            host = method.getURI().getHost();
        } catch (Exception e) {
        }
        return host;
    }

    /**
     * Returns the default instance's client after running the same sweep and state reset as a
     * normal request, so the caller gets a client with no cookies or credentials left over.
     */
    public static HttpClient getHttpClient() {
        return instance.gethttpclient();
    }

    public static String getUrlContent(String url, boolean isGet,
                                       String charset) {
        return instance.geturlcontent(url, isGet, charset);
    }

    /**
     * Overload resolution picks this version for HashMap arguments. It behaves the same as the Map
     * overload below.
     */
    public static String getUrlContent(String url, boolean isGet,
                                       HashMap<String, Object> params, String charset) {
        return instance.geturlcontent(url, isGet, params, charset);
    }

    public static String getUrlContent(String url, boolean isGet,
                                       Map<String, Object> params, String charset) {
        return instance.geturlcontent(url, isGet, params, charset);
    }

    public static String getUrlContentWithAuth(String url, String charset,
                                               String userName, String password) {
        return instance.geturlcontentwithauth(url, charset, userName, password);
    }

    /**
     * Sweeps idle connections at most once per PERIOD_TIME. Example: with lastUpdateTime at 0, the
     * first call always sweeps, and another call half an hour later does not. Installing a fresh
     * HttpState on the shared client on every call discards the cookies and credentials that
     * earlier requests stored in it.
     */
    private HttpClient gethttpclient() {
        if (System.currentTimeMillis() - this.lastUpdateTime > PERIOD_TIME) {
            this.checkReleaseConnection();
        }
        this.httpClient.setState(new HttpState());
        return this.httpClient;
    }

    public static boolean isExists(String url) {
        return instance.isexists(url);
    }

    public static boolean isReportError() {
        return instance.isreporterror();
    }

    /**
     * Each factory returns a separate client with its own pool and settings, and none of them
     * affects the static default instance.
     */
    public static HTTPLongClient newInstance() {
        return new HTTPLongClient();
    }

    public static HTTPLongClient newInstance(int soTimeout) {
        return new HTTPLongClient(soTimeout);
    }

    public static HTTPLongClient newInstance(int connectTimeout, int soTimeout) {
        return new HTTPLongClient(connectTimeout, soTimeout);
    }

    public static HTTPLongClient newInstance(int connectTimeout,
                                             int soTimeout, int maxConnectionsPerHost, int maxTotalConnections) {
        return new HTTPLongClient(connectTimeout, soTimeout,
                maxConnectionsPerHost, maxTotalConnections);
    }

    public static String postFile(String url, String fileName, File file,
                                  Map<String, Object> params, String charset) {
        return instance.postfile(url, fileName, file, params, charset);
    }

    /**
     * Needed after any static setter. Those setters only change the default instance's fields, and
     * this call rebuilds its client from them.
     */
    public static void reInit() {
        instance.reinit();
    }

    public static void setConnectTimeout(int connectTimeout) {
        instance.setconnecttimeout(connectTimeout);
    }

    /**
     * Sets fixed keep-alive, browser-style User-Agent and Referer headers on every request that
     * does not use the custom-header path.
     */
    private static void setHttpHeader(HttpMethod method) {
        method.setRequestHeader("Connection", "keep-alive");
        method
                .setRequestHeader(
                        "User-Agent",
                        "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.0.12) Gecko/2009070611 Firefox/3.0.12 (.NET CLR3.5.30729)");
        method.setRequestHeader("Referer", "http://www.videoportal.example/");
    }

    /**
     * Empty or null header names are skipped. A null map throws inside the caller's try block,
     * where the generic catch turns it into a null result.
     */
    private static void setHttpHeader(HttpMethod method,
                                      Map<String, String> headers) {
        for (String key : headers.keySet()) {
            if (!StringUtils.isEmpty(key)) {
                method.setRequestHeader(key, headers.get(key));
            }
        }
    }

    public static void setMaxConnectionsPerHost(int maxConnectionsPerHost) {
        instance.setmaxconnectionsperhost(maxConnectionsPerHost);
    }

    public static void setMaxTotalConnections(int maxTotalConnections) {
        instance.setmaxtotalconnections(maxTotalConnections);
    }

    public static void setReportError(boolean reportError) {
        instance.setreporterror(reportError);
    }

    public static void setSoTimeout(int soTimeout) {
        instance.setsotimeout(soTimeout);
    }

    /**
     * Fetches a URL as raw bytes, with optional cookies. cookies must not be null: a null list
     * throws at size(), and the generic catch turns that into a null return.
     */
    public byte[] download(String url, List<String> cookies) {
        HttpClient httpclient = null;
        HttpMethod method = null;
        try {
            httpclient = gethttpclient();
            method = new GetMethod(url);
            HttpMethodParams params = new HttpMethodParams();
            params.setSoTimeout(httpclient.getParams().getSoTimeout());
            method.setParams(params);
            setHttpHeader(method);
            // Each cookie gets a trailing semicolon. Example: ["a=1", "b=2"] becomes the header
            // value "a=1;b=2;".
            if (cookies.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (String cookie : cookies) {
                    sb.append(cookie + ";");
                }
                method.setRequestHeader("cookie", sb.toString());
            }
            httpclient.executeMethod(method);
            int statusCode = method.getStatusCode();
            // Accepts only 200 and 301 to 399. Example: 302 passes, while 204, 300 and 404 are
            // thrown as IOException, which the catch below wraps in a RuntimeException.
            if ((statusCode != 200)
                    && ((statusCode <= 300) || (statusCode >= 400))) {
                logger.error("httpStatus:" + method.getStatusCode() + "," + url);
                throw new IOException("httpStatus:" + method.getStatusCode());
            }
            return method.getResponseBody();
        } catch (HttpException e) {
            logger.error("HttpException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            throw new RuntimeException("HttpException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            throw new RuntimeException(e);
        } catch (Exception e) {
            logger.error("OtherException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            return null;
        } finally {
            // Release the connection.
            if (method != null) {
                method.releaseConnection();
            }
        }
    }

    /**
     * Returns the configured value. The live pool only picks up a change to it after reinit.
     */
    public int getMaxTotalConnections() {
        return maxTotalConnections;
    }

    /**
     * Uses only the caller's headers, not the default header set. Exceptions thrown in the loop
     * are swallowed, and the final call after the loop lets its exception reach the caller.
     * Example: retryNum 2 gives up to three attempts. Zero or a negative value gives a single
     * attempt. A null result from the generic-failure path is returned at once, without a retry.
     */
    public String getUrlContent(String url, boolean isGet, Map<String, String> headers,
                                String charset, int retryNum) {
        for (int retry = 1; retry <= retryNum; retry++) {
            try {
                return this.geturlcontentEx(url, isGet, charset, headers);
            } catch (Exception e) {
            }
            logger.info("http retry = " + retry);
        }
        return this.geturlcontentEx(url, isGet, charset, headers);
    }

    public String geturlcontent(String url, boolean isGet, String charset) {
        return this.geturlcontent(url, isGet, charset,
                DEFAULT_HTTP_EXCEPTION_RETRY_NUM);
    }

    /**
     * Same retry scheme as above. Only the HTTP and I/O failures, which geturlcontentEx rethrows,
     * cause another attempt.
     */
    public String geturlcontent(String url, boolean isGet, String charset, int retryNum) {
        for (int retry = 1; retry <= retryNum; retry++) {
            try {
                return this.geturlcontentEx(url, isGet, charset);
            } catch (Exception e) {
            }
            logger.info("http retry = " + retry);
        }
        return this.geturlcontentEx(url, isGet, charset);
    }

    public String geturlcontent(String url, boolean isGet,
                                Map<String, Object> params, String charset) {
        return this.geturlcontent(url, isGet, params, charset,
                DEFAULT_HTTP_EXCEPTION_RETRY_NUM);
    }

    /**
     * Same retry scheme, with the form parameters passed through to every attempt.
     */
    public String geturlcontent(String url, boolean isGet, Map<String, Object> params,
                                String charset, int retryNum) {
        for (int retry = 1; retry <= retryNum; retry++) {
            try {
                return this.geturlcontentEx(url, isGet, params, charset);
            } catch (Exception e) {
            }
            logger.info("http retry = " + retry);
        }
        return this.geturlcontentEx(url, isGet, params, charset);
    }

    /**
     * Single attempt with no parameters. When isGet is false, it sends an empty POST.
     */
    public String geturlcontentEx(String url, boolean isGet, String charset) {
        HttpClient httpclient = null;
        HttpMethod method = null;
        String res = null;
        try {
            httpclient = gethttpclient();
            if (isGet) {
                method = new GetMethod(url);
            } else {
                method = new PostMethod(url);
            }
            HttpMethodParams params = new HttpMethodParams();
            // The charset is used to decode the response body when the server does not declare
            // one.
            params.setContentCharset(charset);
            // Copies the client's read timeout onto the per-request params, so that timeout
            // applies even though the method gets a new params object.
            params.setSoTimeout(httpclient.getParams().getSoTimeout());
            method.setParams(params);
            setHttpHeader(method);
            httpclient.executeMethod(method);
            int statusCode = method.getStatusCode();
            if ((statusCode != 200)
                    && ((statusCode <= 300) || (statusCode >= 400))) {
                logger.error("httpStatus:" + method.getStatusCode() + "," + url);
                throw new IOException("httpStatus:" + method.getStatusCode());
            }
            res = method.getResponseBodyAsString();
        } catch (HttpException e) {
            logger.error("HttpException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            throw new RuntimeException("HttpException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            throw new RuntimeException(e);
        } catch (Exception e) {
            logger.error("OtherException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            return res;
        } finally {
            // Release the connection.
            if (method != null) {
                method.releaseConnection();
            }
        }
        return res;
    }

    /**
     * Same flow as the plain overload, except the headers come only from the caller's map.
     */
    public String geturlcontentEx(String url, boolean isGet, String charset,
                                  Map<String, String> headers) {
        HttpClient httpclient = null;
        HttpMethod method = null;
        String res = null;
        try {
            httpclient = gethttpclient();
            if (isGet) {
                method = new GetMethod(url);
            } else {
                method = new PostMethod(url);
            }
            HttpMethodParams params = new HttpMethodParams();
            params.setContentCharset(charset);
            params.setSoTimeout(httpclient.getParams().getSoTimeout());
            method.setParams(params);
            setHttpHeader(method, headers);
            httpclient.executeMethod(method);
            int statusCode = method.getStatusCode();
            if ((statusCode != 200)
                    && ((statusCode <= 300) || (statusCode >= 400))) {
                logger.error("httpStatus:" + method.getStatusCode() + "," + url);
                throw new IOException("httpStatus:" + method.getStatusCode());
            }
            res = method.getResponseBodyAsString();
        } catch (HttpException e) {
            logger.error("HttpException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            throw new RuntimeException("HttpException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            throw new RuntimeException(e);
        } catch (Exception e) {
            logger.error("OtherException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            return res;
        } finally {
            // Release the connection.
            if (method != null) {
                method.releaseConnection();
            }
        }
        return res;
    }

    /**
     * Params are sent only for POST, as form fields. For GET the map is ignored, so the values
     * must already be in the URL.
     */
    public String geturlcontentEx(String url, boolean isGet,
                                  Map<String, Object> params, String charset) {
        HttpClient httpclient = null;
        HttpMethod method = null;
        try {
            httpclient = gethttpclient();
            if (isGet) {
                method = new GetMethod(url);
            } else {
                method = new PostMethod(url);
            }
            HttpMethodParams mparams = new HttpMethodParams();
            mparams.setContentCharset(charset);
            mparams.setSoTimeout(httpclient.getParams().getSoTimeout());
            method.setParams(mparams);
            if (params != null) {
                if (!isGet) {
                    for (String key : params.keySet()) {
                        Object objval = params.get(key);
                        // A List value adds the same key once per element, and other values are
                        // converted with String.valueOf. Example: {"id": [1, 2], "q": null} sends
                        // id=1, id=2 and q=null.
                        if (objval instanceof List) {
                            List<?> values = (List<?>) objval;
                            for (Object obj : values) {
                                ((PostMethod) method).addParameter(key, String
                                        .valueOf(obj));
                            }
                        } else {
                            ((PostMethod) method).addParameter(key, String
                                    .valueOf(objval));
                        }
                    }
                }
            }
            setHttpHeader(method);
            httpclient.executeMethod(method);
            int statusCode = method.getStatusCode();
            if ((statusCode != 200)
                    && ((statusCode <= 300) || (statusCode >= 400))) {
                logger.error("httpStatus:" + method.getStatusCode() + "," + url);
                throw new IOException("httpStatus:" + method.getStatusCode());
            }
            // This overload returns the body directly. Unlike the others, it wraps HttpException
            // without an extra message.
            return method.getResponseBodyAsString();
        } catch (HttpException e) {
            logger.error("HttpException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            throw new RuntimeException(e);
        } catch (IOException e) {
            logger.error("IOException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            throw new RuntimeException(e);
        } catch (Exception e) {
            logger.error("OtherException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            return null;
        } finally {
            // Release the connection.
            if (method != null) {
                method.releaseConnection();
            }
        }
    }

    /**
     * Sends a GET with username and password credentials for the URL's host, which HttpClient uses
     * when the server challenges for authentication.
     */
    public String geturlcontentwithauth(String url, String charset, String userName,
                                        String password) {
        HttpClient httpclient = null;
        HttpMethod method = null;
        String res = null;
        try {
            httpclient = gethttpclient();
            method = new GetMethod(url);
            method.setDoAuthentication(true);
            HttpMethodParams params = new HttpMethodParams();
            params.setContentCharset(charset);
            params.setSoTimeout(httpclient.getParams().getSoTimeout());
            method.setParams(params);
            setHttpHeader(method);
            // The credentials go in a state of this request's own, which other callers of the
            // shared client neither replace nor see. Port -1 in AuthScope matches any port on the
            // URL's host.
            HttpState state = new HttpState();
            state.setCredentials(
                    new AuthScope((new URL(url)).getHost(), -1),
                    new UsernamePasswordCredentials(userName, password));
            // A null host configuration makes the client take the host from the method's URI.
            httpclient.executeMethod(null, method, state);
            int statusCode = method.getStatusCode();
            if ((statusCode != 200)
                    && ((statusCode <= 300) || (statusCode >= 400))) {
                logger.error("httpStatus:" + method.getStatusCode() + "," + url);
                throw new IOException("httpStatus:" + method.getStatusCode());
            }
            res = method.getResponseBodyAsString();
        } catch (HttpException e) {
            logger.error("HttpException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            throw new RuntimeException(e);
        } catch (IOException e) {
            logger.error("IOException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            throw new RuntimeException(e);
        } catch (Exception e) {
            logger.error("OtherException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            return res;
        } finally {
            // Release the connection.
            if (method != null) {
                method.releaseConnection();
            }
        }
        return res;
    }

    /**
     * Sends a HEAD request and returns false for any other status, without throwing. Network or
     * protocol failures still throw RuntimeException.
     */
    public boolean isexists(String url) {
        HttpClient httpclient = null;
        HttpMethod method = null;
        int statusCode;
        boolean exists = false;
        try {
            httpclient = gethttpclient();
            method = new HeadMethod(url);
            HttpMethodParams params = new HttpMethodParams();
            params.setSoTimeout(httpclient.getParams().getSoTimeout());
            method.setParams(params);
            setHttpHeader(method);
            httpclient.executeMethod(method);
            statusCode = method.getStatusCode();
            // 200 or a redirect status counts as existing
            if ((statusCode == 200) || ((statusCode > 300) && (statusCode < 400))) {
                exists = true;
            }
        } catch (HttpException e) {
            logger.error("HttpException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            throw new RuntimeException("HttpException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            throw new RuntimeException(e);
        } catch (Exception e) {
            logger.error("OtherException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(method), e, url);
            }
            return exists;
        } finally {
            // Release the connection.
            if (method != null) {
                method.releaseConnection();
            }
        }
        return exists;
    }

    public boolean isreporterror() {
        return this.reportError;
    }

    /**
     * Sends a multipart POST. fileName is passed to FilePart as the form field name, and FilePart
     * takes the uploaded file's name from the File itself. Either the file or params may be null.
     */
    public String postfile(String url, String fileName, File file,
                           Map<String, Object> params, String charset) {
        // Created outside the try block so that the finally block can always release it. A URL the
        // constructor rejects therefore throws straight to the caller, unreported.
        PostMethod post = new PostMethod(url);
        try {
            HttpClient client = gethttpclient();
            HttpMethodParams mparams = new HttpMethodParams();
            mparams.setContentCharset(charset);
            mparams.setSoTimeout(client.getParams().getSoTimeout());
            post.setParams(mparams);
            int count = 0;
            int index = 0;
            if (file != null) {
                count = 1;
            }
            // a List value becomes one part per element
            if (params != null) {
                for (Object objval : params.values()) {
                    count += (objval instanceof List) ? ((List<?>) objval).size() : 1;
                }
            }
            // The array is sized by the count above, and the loop below must add exactly that many
            // parts. Example: params {"a": "x", "tags": [t1, t2]} plus a file gives 4 parts: a,
            // tags, tags, then the file.
            Part[] parts = new Part[count];
            if (params != null) {
                Iterator<String> it = params.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Object objval = params.get(key);
                    if (objval instanceof List) {
                        List<?> values = (List<?>) objval;
                        for (Object obj : values) {
                            parts[index++] = new StringPart(key, String
                                    .valueOf(obj));
                        }
                    } else {
                        parts[index++] = new StringPart(key, String
                                .valueOf(objval));
                    }
                }
            }
            if (file != null) {
                // The file part always comes last, after all string parts, which follow the map's
                // key order.
                parts[index++] = new FilePart(fileName, file);
            }

            // The multipart entity uses the request's params, so the charset set above applies to
            // the string parts.
            post.setRequestEntity(new MultipartRequestEntity(parts, post
                    .getParams()));
            int status = client.executeMethod(post);
            // Same acceptance rule as the other requests: only 200 or 301 to 399.
            if ((status != 200) && (status <= 300 || status >= 400)) {
                logger.error("httpStatus:" + post.getStatusCode() + "," + url);
                throw new IOException("httpStatus:" + post.getStatusCode());
            }
            return post.getResponseBodyAsString();
        } catch (HttpException e) {
            logger.error("HttpException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(post), e, url);
            }
            throw new RuntimeException(e);
        } catch (IOException e) {
            logger.error("IOException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(post), e, url);
            }
            throw new RuntimeException(e);
        } catch (Exception e) {
            logger.error("OtherException", e);
            if (reportError) {
                ToodouErrorTool.reportError("http", getHostAddr(post), e, url);
            }
            return null;
        } finally {
            // Release the connection.
            post.releaseConnection();
        }
    }

    /**
     * Builds a new client and pool from the current fields. Any change made through the setters
     * takes effect only after this call. Requests already running keep the client they obtained,
     * and later requests use the new one.
     */
    public void reinit() {
        HttpClientParams params = new HttpClientParams();
        params
                .setConnectionManagerClass(MultiThreadedHttpConnectionManager.class);
        // The connection manager timeout limits how long a request waits for a free pooled
        // connection. Here it is set to the same value as the connect timeout.
        params.setConnectionManagerTimeout(this.connectTimeout);
        params.setSoTimeout(this.soTimeout);
        params.setVersion(HttpVersion.HTTP_1_1);
        this.httpClient = new HttpClient(params);

        HttpConnectionManagerParams mparams = new HttpConnectionManagerParams();
        mparams.setConnectionTimeout(this.connectTimeout);
        mparams.setSoTimeout(this.soTimeout);
        // Per-host and total limits cap concurrent connections. With the defaults, up to 100
        // connections to one host and 1000 across all hosts.
        mparams.setDefaultMaxConnectionsPerHost(this.maxConnectionsPerHost);
        mparams.setMaxTotalConnections(this.maxTotalConnections);
        // Installed after the client is built, replacing the default parameters of the connection
        // manager that the client created from the class named above.
        this.httpClient.getHttpConnectionManager().setParams(mparams);

        if (logger.isInfoEnabled()) {
            logger.info("current properties: \"connectTimeout:"
                    + this.connectTimeout + "\" , soTimeout:" + this.soTimeout
                    + "\" , maxConnectionsPerHost:"
                    + this.maxConnectionsPerHost
                    + "\"\n\rif you wanna change the properties and make"
                    + " effective,please call reInit() method after you set"
                    + " new properties!");
        }
    }

    public void setconnecttimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setmaxconnectionsperhost(int maxConnectionsPerHost) {
        this.maxConnectionsPerHost = maxConnectionsPerHost;
    }

    public void setmaxtotalconnections(int maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
    }

    public void setreporterror(boolean reportError) {
        this.reportError = reportError;
    }

    public void setsotimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    static {
        // Runs once when the class loads. logger is already initialized by then, which matters
        // because the constructor's reinit call logs.
        instance = newInstance();
    }
}
