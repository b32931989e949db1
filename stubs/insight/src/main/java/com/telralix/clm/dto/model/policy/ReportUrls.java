// Stand-in for the policy server client's data model: a report path resolved under the policy server URL.
package com.telralix.clm.dto.model.policy;

public final class ReportUrls
{
  private ReportUrls() {
  }

  public static String resolve(final String serverUrl, final String reportUrl) {
    if (reportUrl == null || reportUrl.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
      return reportUrl;
    }
    String base = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
    return base + (reportUrl.startsWith("/") ? "" : "/") + reportUrl;
  }
}
