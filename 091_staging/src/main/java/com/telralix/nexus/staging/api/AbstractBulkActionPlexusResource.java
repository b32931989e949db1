/*
 * Base for REST endpoints that run one named staging action on a batch of staged repositories.
 * post checks the payload, unwraps its StagingActionDTO and hands it to the subclass's doPost. It
 * then turns each checked exception that doPost declares into a StagingResourceException with an
 * HTTP status: license failures give 402, access denial gives 403, and workflow, profile-match and
 * rule failures give 400. Configuration and IO errors give 500. getAction only supplies the label
 * used in log and error text, and a successful post returns no body.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.ProfileMatchNotFoundException;
import com.telralix.nexus.staging.StagingConfigurationException;
import com.telralix.nexus.staging.StagingRuleFailedException;
import com.telralix.nexus.staging.StagingWorkflowException;
import com.telralix.nexus.staging.api.dto.StagingActionDTO;
import com.telralix.nexus.staging.api.dto.StagingActionRequestDTO;

import java.io.IOException;
import java.util.List;

import org.restlet.Context;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.AccessDeniedException;

public abstract class AbstractBulkActionPlexusResource
    extends AbstractStagingProfilePlexusResource
{

  /**
   * Declares the resource modifiable so that write requests such as POST are routed to post.
   */
  public AbstractBulkActionPlexusResource() {
    setModifiable(true);
  }

  /**
   * Every method gets the same action request wrapper, so the payload cast in post holds whatever
   * the method is.
   */
  public Object getPayloadInstance(final Method m) {
    return new StagingActionRequestDTO();
  }

  @Override
  public Object getPayloadInstance() {
    return new StagingActionRequestDTO();
  }

  /**
   * The action label, used here only in debug logging and error messages.
   */
  protected abstract String getAction();

  /**
   * Carries out the action for the ids in data; each exception listed here has its own status
   * mapping in post.
   */
  protected abstract void doPost(final Request request, final StagingActionDTO data)
      throws AccessDeniedException, ProfileMatchNotFoundException, StagingWorkflowException,
      StagingConfigurationException, IOException, LicensingException, StagingRuleFailedException;

  @Override
  public Object post(final Context context, final Request request, final Response response, final Object payload)
      throws StagingResourceException
  {
    String stagingAction = getAction();
    // A missing body and a body without data both fail with the same 400 message before any work
    // starts.
    if (payload == null) {
      throw StagingResourceException.withMessage(Status.CLIENT_ERROR_BAD_REQUEST, "payload must not be empty.");
    }
    StagingActionDTO data = ((StagingActionRequestDTO) payload).getData();
    if (data == null) {
      throw StagingResourceException.withMessage(Status.CLIENT_ERROR_BAD_REQUEST, "payload must not be empty.");
    }

    // The ids are read only for log and error text; a null list prints as "null".
    List<String> repositoryIds = data.getStagedRepositoryIds();
    // The guard avoids building the concatenated message when debug logging is off.
    if (getLogger().isDebugEnabled()) {
      getLogger().debug("Preforming staging action: " + stagingAction + " on repositories: " + repositoryIds);
    }
    try {
      doPost(request, data);
    }
    catch (final LicensingException e) {
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_PAYMENT_REQUIRED, e,
          "Invalid Nexus License");
    }
    catch (final AccessDeniedException e) {
      getLogger().error(e.getMessage(), e);
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_FORBIDDEN, e, e.getMessage());
    }
    catch (final StagingWorkflowException e) {
      getLogger().error("Unable to perform staging action" + stagingAction + " on repositories: " + repositoryIds, e);
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_BAD_REQUEST, e,
          "Unable to perform stagign action \"" + stagingAction + "\" on repositories: "
              + repositoryIds
              + ", invalid workflow progression: "
              + e.getMessage());
    }
    catch (final StagingConfigurationException e) {
      getLogger().error("Unable to perform staging action" + stagingAction + " on repositories: " + repositoryIds, e);
      throw StagingResourceException.withCauseAndMessage(Status.SERVER_ERROR_INTERNAL, e,
          "Staging Profile configuration and Nexus configuration out of sync:"
              + e.getMessage());
    }
    catch (final IOException e) {
      getLogger().error("Unable to perform staging action" + stagingAction + " on repositories: " + repositoryIds, e);
      throw StagingResourceException.withCauseAndMessage(Status.SERVER_ERROR_INTERNAL, e,
          "IO Error while attempting to perform staging action \""
              + stagingAction + "\" on repositories: " + repositoryIds
              + ": "
              + e
              .getMessage());
    }
    catch (final ProfileMatchNotFoundException e) {
      // A missing profile match is logged only at debug level, unlike the other failures, and the
      // exception message goes back to the client as is.
      getLogger().debug("Could not find Staging profile.", e);
      throw StagingResourceException.withCauseAndMessage(Status.CLIENT_ERROR_BAD_REQUEST, e, e.getMessage());
    }
    catch (StagingRuleFailedException e) {
      // The response text is built by ErrorUtils from the failed rules, using the constructor
      // directly instead of a factory method.
      throw new StagingResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e,
          ErrorUtils.stagingRuleFailures(e, getLogger()));
    }
    // Reaching here means doPost completed, and the null result leaves the response without an
    // entity.
    return null;
  }
}
