/*
 * Stand-in for the host's repository REST model: a request to create or update a repository of a format and
 * type.
 */
package org.sonatype.nexus.repository.rest.api.model;

public abstract class AbstractRepositoryApiRequest
    implements RepositoryApiRequest
{
  private final String name;

  private final String format;

  private final String type;

  private final Boolean online;

  protected AbstractRepositoryApiRequest(final String name, final String format, final String type,
                                         final Boolean online)
  {
    this.name = name;
    this.format = format;
    this.type = type;
    this.online = online;
  }

  public String getName() {
    return name;
  }

  public String getFormat() {
    return format;
  }

  public String getType() {
    return type;
  }

  public Boolean getOnline() {
    return online;
  }
}
