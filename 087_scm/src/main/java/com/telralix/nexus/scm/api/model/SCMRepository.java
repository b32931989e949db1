/*
 * Every one of the eight fields is final, set once by a constructor and read back through getters,
 * with no checks or derived values. The seven-argument constructor delegates to the eight-argument
 * one and supplies GeneralSCMApiClient.UNKNOWN_DEFAULT_BRANCH as the branch, so getDefaultBranch
 * then returns that constant's value.
 */
package com.telralix.nexus.scm.api.model;

import com.telralix.nexus.scm.SourceControlProvider;
import com.telralix.nexus.scm.api.GeneralSCMApiClient;

/**
 * A repository listed by an SCM server.
 */
public class SCMRepository
{
  private final SourceControlProvider provider;

  private final String httpUrl;

  private final String sshUrl;

  private final boolean isPrivate;

  private final String namespace;

  private final String project;

  private final String description;

  private final String defaultBranch;

  /**
   * For servers whose listing does not name the default branch.
   */
  public SCMRepository(final SourceControlProvider provider, final String httpUrl, final String sshUrl,
                       final boolean isPrivate, final String namespace, final String project, final String description)
  {
    this(provider, httpUrl, sshUrl, isPrivate, namespace, project, description, GeneralSCMApiClient.UNKNOWN_DEFAULT_BRANCH);
  }

  /**
   * The full constructor stores every argument as is, null included.
   */
  public SCMRepository(final SourceControlProvider provider, final String httpUrl, final String sshUrl,
                       final boolean isPrivate, final String namespace, final String project, final String description,
                       final String defaultBranch)
  {
    this.provider = provider;
    this.httpUrl = httpUrl;
    this.sshUrl = sshUrl;
    this.isPrivate = isPrivate;
    this.namespace = namespace;
    this.project = project;
    this.description = description;
    this.defaultBranch = defaultBranch;
  }

  public SourceControlProvider getProvider() {
    return provider;
  }

  public String getHttpUrl() {
    return httpUrl;
  }

  public String getSshUrl() {
    return sshUrl;
  }

  public boolean isPrivate() {
    return isPrivate;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getProject() {
    return project;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Returns GeneralSCMApiClient.UNKNOWN_DEFAULT_BRANCH whenever the seven-argument constructor
   * built this object.
   */
  public String getDefaultBranch() {
    return defaultBranch;
  }
}
