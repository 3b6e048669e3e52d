package com.eltevel.utils.client;

import java.net.URL;
import java.util.Map;

/**
 * HTTPLongClient that, when asked, counts each request and each failed request of a service per
 * remote host, for HTTPStatisticsHandler to read.
 */
public class HTTPLongClientEx extends HTTPLongClient {
  private boolean needStatistics;
  private String serviceName;

  private HTTPLongClientEx(int soTimeout, boolean needStatistics, String serviceName) {
    super(soTimeout);
    this.needStatistics = needStatistics;
    this.serviceName = serviceName;
  }

  public static HTTPLongClientEx newInstance(int soTimeout, boolean needStatistics, String serviceName) {
    return new HTTPLongClientEx(soTimeout, needStatistics, serviceName);
  }

  /**
   * host:port of the URL, or the URL itself when it cannot be parsed.
   */
  private static String getRemoteAddr(String url) {
    try {
      URL u = new URL(url);
      return u.getPort() == -1 ? u.getHost() : u.getHost() + ":" + u.getPort();
    } catch (Exception e) {
      return url;
    }
  }

  @Override
  public String geturlcontent(String url, boolean isGet, String charset) {
    String remoteAddr = getRemoteAddr(url);
    if (needStatistics) {
      HTTPStatisticsHandler.callStatistics(serviceName, remoteAddr);
    }
    try {
      return super.geturlcontent(url, isGet, charset);
    } catch (RuntimeException e) {
      if (needStatistics) {
        HTTPStatisticsHandler.errorStatistics(serviceName, remoteAddr);
      }
      throw e;
    }
  }

  /**
   * POST sends the params as form fields; GET ignores them, as in HTTPLongClient.
   */
  public String geturlcontent2(String url, boolean isGet, Map<String, Object> params, String charset) {
    String remoteAddr = getRemoteAddr(url);
    if (needStatistics) {
      HTTPStatisticsHandler.callStatistics(serviceName, remoteAddr);
    }
    try {
      return super.geturlcontent(url, isGet, params, charset);
    } catch (RuntimeException e) {
      if (needStatistics) {
        HTTPStatisticsHandler.errorStatistics(serviceName, remoteAddr);
      }
      throw e;
    }
  }
}
