/*
 * Parses an Azure project URL through the shared base class and rebuilds its path as
 * /context/namespace/_git/project, leaving out the context when it is null or empty.
 */
package com.telralix.nexus.scm.azure.dto;

import com.telralix.nexus.scm.api.dto.BaseProjectUrl;
import com.telralix.nexus.scm.api.model.ProjectUrl;
import com.telralix.nexus.scm.azure.AzureProjectUrlParser;

import java.util.StringJoiner;

public class AzureProjectUrl
    extends BaseProjectUrl
    implements ProjectUrl
{

  /**
   * One parser instance serves every AzureProjectUrl and is passed with the raw URL to the
   * BaseProjectUrl constructor.
   */
  private static final AzureProjectUrlParser urlParser = new AzureProjectUrlParser();

  public AzureProjectUrl(String projectUrl) {
    super(projectUrl, urlParser);
  }

  @Override
  protected String getScmName() {
    return "Azure";
  }

  @Override
  protected String getScmUrlExamples() {
    return "https://dev.azure.com/org/proj/_git/repo" +
        " or "+
        "https://example.com/org/proj/_git/repo";
  }

  @Override
  public String getPath() {
    return getPath(getContext(), getNamespace(), getProject());
  }

  public static String getPath(String context, String namespace, String project) {
    // The delimiter and the prefix are both '/', with no suffix. Example: context null, namespace
    // 'org', project 'repo' gives '/org/_git/repo'; context 'tfs' gives '/tfs/org/_git/repo'.
    StringJoiner stringJoiner = new StringJoiner("/", "/", "");
    if (context != null && !context.isEmpty()) {
      stringJoiner.add(context);
    }
    return stringJoiner.add(namespace).add("_git")
        .add(project)
        .toString();
  }

  public static String getUrl(String baseUrl, String context, String namespace, String project) {
    return baseUrl + getPath(context, namespace, project);
  }
}
