package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.RepositoryAttributeStorage;

import java.io.IOException;

import javax.annotation.Nullable;

import org.codehaus.plexus.util.StringUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Sends audit and quarantine state to IQ server and records or reads each repository's last server
 * error.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud=true, community=true, pro=true)
public class IQErrorManager
    extends ComponentSupport
{
  private final RepositoryAttributeStorage repositoryAttributeStorage;

  private final RestClientProvider restClientProvider;

  @Autowired
  public IQErrorManager(final RepositoryAttributeStorage repositoryAttributeStorage,
                        final RestClientProvider restClientProvider)
  {
    this.repositoryAttributeStorage = Preconditions.checkNotNull(repositoryAttributeStorage);
    this.restClientProvider = Preconditions.checkNotNull(restClientProvider);
  }

  /**
   * Attempt to send a status update of QUARANTINE and AUDIT enabled to the IQ server.
   * If unsuccessful, store an error message for the repository.
   */
  public void verifyConnection(final String repositoryName) {
    try {
      sendRepositoryState(repositoryName);
    } catch (IllegalStateException e) {
      log.debug("Skipping IQ connection verification for repository {} due to incomplete configuration: {}",
          repositoryName, e.getMessage());
    } catch (RuntimeException | IOException e) {
      log.warn("Problem registering repository {} with IQ server: {}",
          repositoryName, e.getMessage(), log.isDebugEnabled() ? e : null);
      // Any other failure is stored as the repository's last server error.
      addErrorMessage(repositoryName, e);
    }
  }

  /**
   * If there is a lastServerError for a repository, attempt to send a status update of the current
   * QUARANTINE and AUDIT status for the repo to the IQ server. If unsuccessful, the IOException is thrown.
   */
  public void reset(String repositoryName) throws IOException {
    // Contacts the server only when an error is recorded. A failure propagates and leaves the
    // stored error in place.
    String error = repositoryAttributeStorage.getLastServerError(repositoryName);

    if (error != null) {
      sendRepositoryState(repositoryName);
    }
  }

  /**
   * Send the repository's current AUDIT and QUARANTINE state to the IQ Server, and throw IOException if a connection
   * cannot be established.
   */
  private void sendRepositoryState(final String repositoryName) throws IOException {
    RestClient.Repository client = restClientProvider.getRepositoryClient(repositoryName);

    boolean auditEnabled = repositoryAttributeStorage.isAuditEnabled(repositoryName);
    client.setEnabled(auditEnabled);

    // Quarantine state is sent only when audit is enabled.
    if (auditEnabled) {
      client.setQuarantine(repositoryAttributeStorage.isQuarantineEnabled(repositoryName));
    }

    // clear the errors when done submitting
    repositoryAttributeStorage.clearLastServerError(repositoryName);
  }

  /**
   * Add an error message onto the repository attributes that will be used to inform the user.
   */
  public void addErrorMessage(final String repositoryName, final Exception e) {
    String message = "Error communicating with IQ Server";
    // For example, message "timeout" gives "Error communicating with IQ Server: timeout. Please
    // check the logs for details."
    if (StringUtils.isNotEmpty(e.getMessage())) {
      message += ": " + e.getMessage();
    }
    // A message already ending in "." gets no second period.
    if (!message.endsWith(".")) {
      message += ".";
    }
    message += " Please check the logs for details.";

    try {
      repositoryAttributeStorage.setLastServerError(repositoryName, message);
    } catch (Exception secondException) {
      // A storage failure is logged here and also attached to e; it is not thrown.
      log.error(secondException.getMessage(), secondException);
      e.addSuppressed(secondException);
    }
  }

  /**
   * Add an error message onto the repository attributes that will be used to inform the user.
   * This is a method signature that takes no Exception object and uses a generic error message.
   */
  public void addErrorMessage(final String repositoryName) {
    String message = "Error communicating with IQ Server. Please check the logs for details.";

    try {
      repositoryAttributeStorage.setLastServerError(repositoryName, message);
    }
    catch (Exception e) {
      // A storage failure is logged here and not thrown to the caller.
      log.error(e.getMessage(), e);
    }
  }

  /**
   * Return the error message currently set for a repository.
   */
  @Nullable
  public String getErrorMessage(final String repositoryName) {
    return repositoryAttributeStorage.getLastServerError(repositoryName);
  }
}
