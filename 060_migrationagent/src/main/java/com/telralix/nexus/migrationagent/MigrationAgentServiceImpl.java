/*
 * Runs the migration agent as a lifecycle that drives the agent database and the repository
 * migration manager. Starting requires an access token that was set beforehand. Start and stop are
 * passed on to both components through an internal lifecycle manager, and stop clears the token.
 * "Enabled" simply means started, and a caller's token is valid only if it equals the stored one.
 */
package com.telralix.nexus.migrationagent;

import com.google.common.base.Preconditions;
import com.telralix.nexus.migrationagent.repository.RepositoryMigrationManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.sisu.goodies.lifecycle.LifecycleAware;
import org.sonatype.sisu.goodies.lifecycle.LifecycleManager;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;
import org.sonatype.sisu.goodies.lifecycle.internal.LifecycleManagerImpl;

/**
 * Migration Agent {@link MigrationAgentService} implementation.
 */
@Named
@Singleton
public class MigrationAgentServiceImpl
  extends LifecycleSupport
    implements MigrationAgentService
{
  private final MigrationAgentDatabase migrationAgentDatabase;

  private final RepositoryMigrationManager repositoryMigrationManager;

  /**
   * Both components are registered in the constructor, so starting or stopping this service starts
   * or stops them too.
   */
  private final LifecycleManager lifecycles = new LifecycleManagerImpl();

  private String accessToken;

  @Inject
  public MigrationAgentServiceImpl(final MigrationAgentDatabase migrationAgentDatabase,
                                   final RepositoryMigrationManager repositoryMigrationManager)
  {
    this.migrationAgentDatabase = Preconditions.checkNotNull(migrationAgentDatabase);
    this.repositoryMigrationManager = Preconditions.checkNotNull(repositoryMigrationManager);

    // setup lifecycle management
    lifecycles.add(new LifecycleAware[]{migrationAgentDatabase, repositoryMigrationManager});
  }

  /**
   * The precondition throws IllegalStateException before any component starts. This happens both
   * before the first setAccessToken and after every stop.
   */
  @Override
  protected void doStart() throws Exception {
    // check pre-conditions
    Preconditions.checkState(accessToken != null, "Missing access-token");

    log.info("Starting upgrade agent");

    lifecycles.start();
  }

  @Override
  protected void doStop() throws Exception {
    lifecycles.stop();

    // clear the access-token so the agent can not be-restarted again without reconfiguration
    this.accessToken = null;
  }

  //
  // MigrationAgentService
  //

  @Override
  public boolean isEnabled() {
    // This reflects this service's lifecycle state, which the components follow.
    return isStarted();
  }

  @Override
  public void setAccessToken(final String accessToken) {
    // Null is rejected with NullPointerException, so only doStop ever clears the token.
    this.accessToken = Preconditions.checkNotNull(accessToken);
  }

  @Override
  public String getAccessToken() {
    return accessToken;
  }

  @Override
  public boolean isAccessTokenValid(final String accessToken) {
    // After a stop the stored token is null, so every candidate fails. For example,
    // "abc".equals(null) is false.
    return accessToken != null && accessToken.equals(getAccessToken());
  }
}
