package com.telralix.nexus.repository.group.deploy;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Repository;

/**
 * A group repository that takes deployments: the member they are written to.
 */
@Facet.Exposed
public interface GroupWriteFacet
    extends Facet
{
  @Nullable
  Repository getWritableMember();
}
