package com.eltevel.utils.client;

import com.eltevel.utils.lang.StrUtils;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Posts a ReportSummary as JSON to the report server.
 */
public class ReportServerClient {
  private static final Logger logger = Logger.getLogger(ReportServerClient.class);

  /**
   * Runs inside the periodic task, so every failure is only logged. A summary without entries is
   * not sent.
   */
  public static void sendReport(String reportAddr, ReportSummary summary) {
    if (StringUtils.isBlank(reportAddr) || summary == null || summary.isEmpty()) {
      return;
    }
    PostMethod post = null;
    try {
      post = new PostMethod(reportAddr);
      post.setRequestEntity(new StringRequestEntity(summary.toJson(), "application/json", "UTF-8"));
      int status = HTTPLongClient.getHttpClient().executeMethod(post);
      if (status != 200) {
        logger.error("send report failed, httpStatus:" + status + "," + reportAddr);
      }
    } catch (Throwable e) {
      logger.error(StrUtils.ex2Str(e));
    } finally {
      if (post != null) {
        post.releaseConnection();
      }
    }
  }
}
