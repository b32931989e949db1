/*
 * Stand-in for the host's repository REST conversion of group repositories: storage and members.
 */
package org.sonatype.nexus.repository.rest;

import java.util.ArrayList;

import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.rest.api.AbstractRepositoryApiRequestToConfigurationConverter;
import org.sonatype.nexus.repository.rest.api.model.GroupRepositoryApiRequest;

public class GroupRepositoryApiRequestToConfigurationConverter<T extends GroupRepositoryApiRequest>
    extends AbstractRepositoryApiRequestToConfigurationConverter<T>
{
  @Override
  public Configuration convert(final T request) {
    Configuration configuration = super.convert(request);
    storage(configuration, request.getStorage());
    if (request.getGroup() != null && request.getGroup().getMemberNames() != null) {
      configuration.attributes("group").set("memberNames", new ArrayList<>(request.getGroup().getMemberNames()));
    }
    return configuration;
  }
}
