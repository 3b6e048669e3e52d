/*
 * Holds one application's usage report: identity strings (host address, application name, service
 * name, version) plus four lists of StatisticsReport entries for memcached and HTTP calls and
 * errors. It round-trips through JSON with JsonTool: readValue parses text into a report and
 * toJson writes one out. isEmpty tells whether any of the four lists carries entries.
 */
package com.eltevel.utils.client;

import com.eltevel.utils.json.JsonTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReportSummary implements Serializable {
  /**
   * readValue treats this literal text like blank input, so a report stored as this word reads
   * back as null.
   */
  private static final String NULL = "NULL";
  private static final long serialVersionUID = -302619575166010932L;
  private String appHostAddr;
  private String appName;
  private String serviceName;
  private String version;
  /**
   * Every list starts empty rather than null, so a freshly built report passes isEmpty; the
   * setters can still replace a list with null.
   */
  private List<StatisticsReport> memcachedCallReports = new ArrayList<StatisticsReport>();
  private List<StatisticsReport> memcachedErrorReport = new ArrayList<StatisticsReport>();
  private List<StatisticsReport> httpErrorReport = new ArrayList<StatisticsReport>();
  private List<StatisticsReport> httpCallReport = new ArrayList<StatisticsReport>();

  public ReportSummary() {
  }

  public ReportSummary(String jsonStr) {

  }

  /**
   * Returns null for null, empty or whitespace-only input, or for the exact text NULL
   * (case-sensitive). Any other string goes to JsonTool for parsing into a new instance.
   */
  public static ReportSummary readValue(String str) {
    return StringUtils.isBlank(str) == true || NULL.equals(str) ? null : JsonTool.readValue(str, ReportSummary.class);
  }

  public String getAppHostAddr() {
    return appHostAddr;
  }

  public String getAppName() {
    return appName;
  }

  public List<StatisticsReport> getHttpCallReport() {
    return httpCallReport;
  }

  public List<StatisticsReport> getHttpErrorReport() {
    return httpErrorReport;
  }

  public List<StatisticsReport> getMemcachedCallReports() {
    return memcachedCallReports;
  }

  public List<StatisticsReport> getMemcachedErrorReport() {
    return memcachedErrorReport;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getVersion() {
    return version;
  }

  /**
   * True only when all four lists are null or have no elements; one entry in any list makes it
   * false.
   */
  public boolean isEmpty() {
    return CollectionUtils.isEmpty(getMemcachedCallReports()) && CollectionUtils.isEmpty(getMemcachedErrorReport())
        && CollectionUtils.isEmpty(getHttpCallReport()) && CollectionUtils.isEmpty(getHttpErrorReport());
  }

  public void setAppHostAddr(String appHostAddr) {
    this.appHostAddr = appHostAddr;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public void setHttpCallReport(List<StatisticsReport> httpCallReport) {
    this.httpCallReport = httpCallReport;
  }

  public void setHttpErrorReport(List<StatisticsReport> httpErrorReport) {
    this.httpErrorReport = httpErrorReport;
  }

  public void setMemcachedCallReports(List<StatisticsReport> memcachedCallReports) {
    this.memcachedCallReports = memcachedCallReports;
  }

  public void setMemcachedErrorReport(List<StatisticsReport> memcachedErrorReport) {
    this.memcachedErrorReport = memcachedErrorReport;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * Writes this report as JSON with JsonTool, the same text readValue parses back.
   */
  public String toJson() {
    return JsonTool.writeValueAsString(this);
  }

}
