/*
 * Serves one internal POST endpoint that checks submitted IQ connection settings before they are
 * saved. verifyConnection builds a RestClientConfiguration from the submitted values, using PKI or
 * username and password, and swaps in the stored password when the UI sends the placeholder. It
 * then validates the configuration and calls the newer verification endpoint. A 404 falls back to
 * the legacy application listing, a 403 becomes a permission error and other failures become a
 * 500. On success the reply carries the application names joined by commas, or a message
 * explaining an empty list.
 */
package com.telralix.nexus.api.rest.selfhosted.clm;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.clm.dto.model.application.ApplicationSummary;
import com.telralix.clm.dto.model.application.ApplicationSummaryList;
import com.telralix.insight.rm.rest.HttpException;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.api.rest.selfhosted.clm.model.IqConnectionVerificationXo;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.ClmAuthenticationType;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.api.IqConnectionXo;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rapture.PasswordPlaceholder;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.validation.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.api.rest.selfhosted.clm.IqUiResource.RESOURCE_PATH;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

/**
 * Internal IQ UI Resource for use by the RM UI.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(community = true, pro = true)
@Path(RESOURCE_PATH)
public class IqUiResource
    extends ComponentSupport
    implements Resource
{
  static final String RESOURCE_PATH = "/internal/ui/iq";

  /**
   * Returned with 403 when the verification endpoint rejects the configured user.
   */
  static final String MSG_INSUFFICIENT_PERMISSIONS =
      "Insufficient permissions. The configured IQ user needs 'Evaluate Individual Components' permission.";

  static final String MSG_NO_APPS_CONFIGURED = "No applications configured yet.";

  /**
   * Used only on the legacy path, where an empty list cannot tell missing permissions apart from
   * having no applications.
   */
  static final String MSG_NO_APPS_LEGACY =
      "No applications found - this could mean no apps are configured or insufficient permissions. Upgrade IQ Server for explicit permission validation.";

  private ClmConnector clmConnector;

  @Autowired
  public IqUiResource(final ClmConnector clmConnector) {

    this.clmConnector = checkNotNull(clmConnector);
  }

  @POST
  @Path("/verify-connection")
  @RequiresAuthentication
  @RequiresPermissions("nexus:settings:read")
  @Validate
  public IqConnectionVerificationXo verifyConnection(@NotNull @Valid final IqConnectionXo iqConnection) {
    IqConnectionVerificationXo result;

    RestClientConfiguration restConfiguration;
    // valueOf throws IllegalArgumentException for a name not in the enum, so an unknown
    // authentication type fails before any request is made.
    if (ClmAuthenticationType.PKI.equals(ClmAuthenticationType.valueOf(iqConnection.getAuthenticationType()))) {
      restConfiguration = clmConnector.getRestConfiguration(
          iqConnection.getUrl(),
          iqConnection.isUseTrustStoreForUrl(),
          iqConnection.getTimeoutSeconds()
      );
    }
    else {
      // The placeholder stands for the stored password, and reusing it is allowed only when the
      // URL equals the stored one, so the saved password is never sent to a different URL; with no
      // stored configuration requireNonNull throws.
      if (PasswordPlaceholder.is(iqConnection.getPassword()) && !Objects.requireNonNull(clmConnector.getConfiguration())
          .getUrl().equals(iqConnection.getUrl())) {
        // The message is written as a JSON string literal, hence the embedded quotes, because the
        // response type is application/json.
        throw new WebApplicationMessageException(BAD_REQUEST, "\"You must reenter your password\"",
            MediaType.APPLICATION_JSON);
      }

      restConfiguration = clmConnector.getRestConfiguration(
          iqConnection.getUrl(),
          iqConnection.isUseTrustStoreForUrl(),
          iqConnection.getTimeoutSeconds(),
          iqConnection.getUsername(),
          getPassword(iqConnection)
      );
    }

    // A new factory and client are built on each call from the submitted settings alone.
    RestClient.Base restClient = new RestClientFactory().forConfiguration(restConfiguration);
    try {
      restClient.validateConfiguration();

      try {
        ApplicationSummaryList applicationList = restClient.verifyFirewallConnection();
        result = new IqConnectionVerificationXo(true, formatApplicationNames(applicationList));
      }
      catch (HttpException e) {
        // A 404 means the server lacks the newer verification endpoint, so the older application
        // listing is tried instead.
        if (e.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
          log.debug("New verification endpoint not available, using legacy method");
          result = verifyConnectionLegacy(restClient);
        }
        else if (e.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
          log.warn("IQ Server connection verification failed: insufficient permissions");
          throw new WebApplicationMessageException(FORBIDDEN, MSG_INSUFFICIENT_PERMISSIONS);
        }
        else {
          // Rewrapped as IOException so the outer catch turns it, like a network error, into a 500
          // carrying its message.
          throw new IOException("IQ connection failed: " + e.getMessage(), e);
        }
      }
    }
    catch (IOException e) {
      // The full exception goes only to the debug log, and the caller sees just its message.
      log.debug("Failed to verify connection to  IQ Server", e);
      throw new WebApplicationMessageException(
          INTERNAL_SERVER_ERROR,
          e.getMessage()
      );
    }

    return result;
  }

  private IqConnectionVerificationXo verifyConnectionLegacy(final RestClient.Base restClient) throws IOException {
    // An empty result here still counts as a successful connection, with a warning and the
    // ambiguous message instead of an error.
    ApplicationSummaryList applicationList = restClient.getApplicationsForApplicationEvaluation();

    List<ApplicationSummary> applications = applicationList.getApplicationSummaries();
    if (applications.isEmpty()) {
      log.warn("No applications returned from legacy IQ Server endpoint. "
          + "This is ambiguous - could be no permissions or no apps configured.");
      return new IqConnectionVerificationXo(true, MSG_NO_APPS_LEGACY);
    }

    return new IqConnectionVerificationXo(true, formatApplicationNames(applicationList));
  }

  private String formatApplicationNames(final ApplicationSummaryList applicationList) {
    List<ApplicationSummary> applications = applicationList.getApplicationSummaries();
    // Example: summaries named "a" and "b" give "a, b", while an empty list gives the no-apps
    // message rather than an empty string.
    if (applications.isEmpty()) {
      return MSG_NO_APPS_CONFIGURED;
    }

    return applications.stream()
        .map(ApplicationSummary::getName)
        .collect(Collectors.joining(", "));
  }

  @VisibleForTesting
  String getPassword(final IqConnectionXo iqConnection) {
    // The placeholder is replaced by the stored password, and any other value, including null, is
    // passed through unchanged.
    return PasswordPlaceholder.is(iqConnection.getPassword())
        ? Objects.requireNonNull(clmConnector.getConfiguration()).getPassword()
        : iqConnection.getPassword();
  }
}
