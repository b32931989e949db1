// Stand-in for the outside scanner library: the result of a policy evaluation.
package com.telralix.insight.brain.client;

public class ResultData
{
  public String policyAction;

  public String scanId;

  public String applicationId;

  public String reportHtmlUrl;
}
