/*
 * Contributes a "clustering" entry to the shared application state. The entry is a nested map with
 * this node's clustered flag and the absolute path of the work directory. Both values are read
 * again on every getState call, so nothing is cached. An example result is
 * {clustering={isClustered=false, workDirectory=/opt/work}}.
 */
package com.telralix.nexus.self.hosted.state;

import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.app.ApplicationDirectories;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.rapture.StateContributor;
import org.springframework.stereotype.Component;

@Component
@Singleton
public class ClusteringStateContributor
    implements StateContributor
{
  private static final String STATE_ID = "clustering";

  private final NodeAccess nodeAccess;

  private final ApplicationDirectories applicationDirectories;

  @Inject
  public ClusteringStateContributor(
      final NodeAccess nodeAccess,
      final ApplicationDirectories applicationDirectories)
  {
    this.nodeAccess = nodeAccess;
    this.applicationDirectories = applicationDirectories;
  }

  @Nullable
  @Override
  public Map<String, Object> getState() {
    File workDirectory = applicationDirectories.getWorkDirectory();
    return ImmutableMap
        .of(STATE_ID, ImmutableMap.of("isClustered", nodeAccess.isClustered(), "workDirectory", workDirectory.getAbsolutePath()));
  }
}
