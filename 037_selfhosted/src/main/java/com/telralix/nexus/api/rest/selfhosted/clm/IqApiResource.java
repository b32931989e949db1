/*
 * Exposes the connector's server-connection settings as a JSON REST resource. It reads them with
 * the password masked, replaces them, verifies that the saved settings reach the server, and
 * switches the connection on or off. Every endpoint works through the one ClmConnector passed to
 * the constructor, which holds the stored configuration and active flag that all methods read.
 * Verification builds a throwaway REST client from the stored configuration and tries the newer
 * verification call first. When the server answers 404 it falls back to the application-listing
 * call. Enable and disable need an existing configuration and re-save it with only the active flag
 * changed.
 */
package com.telralix.nexus.api.rest.selfhosted.clm;

import com.telralix.clm.dto.model.application.ApplicationSummary;
import com.telralix.clm.dto.model.application.ApplicationSummaryList;
import com.telralix.insight.rm.rest.HttpException;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.api.rest.selfhosted.clm.model.IqConnectionVerificationXo;
import com.telralix.nexus.clm.ClmAuthenticationType;
import com.telralix.nexus.clm.ClmConfiguration;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.api.IqConnectionXo;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rapture.PasswordPlaceholder;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.validation.Validate;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.clm.ClmAuthenticationType.valueOf;
import static java.util.Objects.requireNonNull;

/**
 * Sonatype Repository Firewall (IQ Server) REST API implementation.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public abstract class IqApiResource
    extends ComponentSupport
    implements Resource, IqApiResourceDoc
{
  /**
   * Owner of the stored configuration and active flag; every endpoint reads or rewrites state
   * through it rather than keeping its own copy.
   */
  private ClmConnector clmConnector;

  /**
   * Rejects a null connector at construction, so later calls use the field without further checks.
   */
  protected IqApiResource(final ClmConnector clmConnector) {
    this.clmConnector = checkNotNull(clmConnector);
  }

  @RequiresPermissions("nexus:settings:read")
  @GET
  @Override
  public IqConnectionXo getConfiguration() {
    // When nothing is configured an empty IqConnectionXo with unset fields is returned instead of
    // an error.
    if (clmConnector.isConfigured()) {
      ClmConfiguration clmConfiguration = clmConnector.getConfiguration();

      IqConnectionXo iqConnection = new IqConnectionXo();
      iqConnection.setEnabled(clmConnector.isActive());
      iqConnection.setUrl(clmConfiguration.getUrl());
      // The enum constant's name is sent, which updateConfiguration turns back into a type through
      // valueOf.
      iqConnection.setAuthenticationType(clmConfiguration.getAuthenticationType().name());
      iqConnection.setUseTrustStoreForUrl(clmConfiguration.getUseTrustStore());
      iqConnection.setTimeoutSeconds(clmConfiguration.getTimeout());
      iqConnection.setProperties(clmConfiguration.getPropertiesAsString());
      iqConnection.setShowLink(clmConfiguration.getShowLink());
      iqConnection.setFailOpenModeEnabled(clmConfiguration.isFailOpenModeEnabled());
      // Credentials are filled in only for USER authentication, and the real password is never
      // returned; the placeholder is sent instead, which updateConfiguration reads as "keep the
      // stored password".
      if (ClmAuthenticationType.USER == clmConfiguration.getAuthenticationType()) {
        iqConnection.setUsername(clmConfiguration.getUsername());
        iqConnection.setPassword(PasswordPlaceholder.get());
      }

      return iqConnection;
    }

    return new IqConnectionXo();
  }

  @RequiresAuthentication
  @RequiresPermissions("nexus:settings:update")
  @Validate
  @PUT
  @Override
  public void updateConfiguration(@NotNull @Valid final IqConnectionXo iqConnectionXo) {
    // Parses the type name, passing USER as the fallback value to valueOf.
    ClmAuthenticationType authType =
        valueOf(iqConnectionXo.getAuthenticationType(), ClmAuthenticationType.USER);
    if (ClmAuthenticationType.USER == authType) {
      // Sending the placeholder back means "keep the stored password". That is refused when the
      // URL differs from the stored one, so a saved password is never reused against another
      // server without being typed again. For example, a stored configuration for server A that
      // receives the placeholder with server B's URL gets a 400.
      if (PasswordPlaceholder.is(iqConnectionXo.getPassword()) &&
          !iqConnectionXo.getUrl().equals(requireNonNull(clmConnector.getConfiguration()).getUrl()))
      {
        throw new WebApplicationMessageException(Response.Status.BAD_REQUEST,
            "\"You must reenter your password\"",
            MediaType.APPLICATION_JSON);
      }
    }
    // A fresh configuration is built rather than editing the stored one, so any field not copied
    // here is not carried over from the previous settings.
    ClmConfiguration clmConfiguration = new ClmConfiguration()
        .withUrl(iqConnectionXo.getUrl())
        .withUseTrustStore(iqConnectionXo.isUseTrustStoreForUrl())
        .withShowLink(iqConnectionXo.isShowLink())
        .withAuthenticationType(authType)
        .withFailOpenModeEnabled(iqConnectionXo.isFailOpenModeEnabled());
    if (ClmAuthenticationType.USER == clmConfiguration.getAuthenticationType()) {
      clmConfiguration.withUsername(iqConnectionXo.getUsername());

      // A real password replaces the stored one, while the placeholder reuses the stored password,
      // which the check above only allows when the URL is unchanged.
      if (PasswordPlaceholder.isNot(iqConnectionXo.getPassword())) {
        clmConfiguration.withPassword(iqConnectionXo.getPassword());
      }
      else {
        clmConfiguration.withPassword(requireNonNull(clmConnector.getConfiguration()).getPassword());
      }
    }
    // Timeout and properties are optional in the request; when null they keep whatever the new
    // ClmConfiguration starts with, not the old values.
    if (iqConnectionXo.getTimeoutSeconds() != null) {
      clmConfiguration.withTimeout(iqConnectionXo.getTimeoutSeconds());
    }
    if (iqConnectionXo.getProperties() != null) {
      clmConfiguration.withProperties(iqConnectionXo.getProperties());
    }

    // Saves the new configuration and the enabled flag together in one call.
    clmConnector.configure(clmConfiguration, iqConnectionXo.isEnabled());
  }

  @RequiresAuthentication
  @RequiresPermissions("nexus:settings:read")
  @POST
  @Path("/verify-connection")
  @Override
  public IqConnectionVerificationXo verifyConnection() {
    // Verification uses the saved settings, not anything sent with the request, so unsaved edits
    // are not tested.
    final ClmConfiguration configuration = clmConnector.getConfiguration();
    if (configuration == null) {
      return new IqConnectionVerificationXo(false, "IQ Server is not configured");
    }

    // Build RestClientConfiguration with the auth details
    // - PKI auth: no credentials
    // - USER auth: include username and password
    RestClientConfiguration restConfig;
    // Only PKI skips credentials; every other authentication type sends the stored username and
    // password.
    if (ClmAuthenticationType.PKI.equals(configuration.getAuthenticationType())) {
      restConfig = clmConnector.getRestConfiguration(
          configuration.getUrl(),
          configuration.getUseTrustStore(),
          configuration.getTimeout());
    } else {
      restConfig = clmConnector.getRestConfiguration(
          configuration.getUrl(),
          configuration.getUseTrustStore(),
          configuration.getTimeout(),
          configuration.getUsername(),
          configuration.getPassword());
    }

    // A new client is built for each verification from the current settings, so no client is
    // shared between calls.
    RestClientFactory restClientFactory = new RestClientFactory();
    RestClient.Base client = restClientFactory.forConfiguration(restConfig);
    try {
      // An IOException from any call in this block, including this one, becomes a failed result
      // carrying its message instead of an error response.
      client.validateConfiguration();

      // Try the newer verification endpoint first for permission validation
      try {
        final ApplicationSummaryList applicationList = client.verifyFirewallConnection();
        return handleSuccessfulVerification(applicationList);
      } catch (HttpException httpException) {
        // 404 means the endpoint doesn't exist (legacy server), fall back to the legacy method
        if (httpException.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
          log.debug("New verification endpoint not available, using legacy method");
          return verifyConnectionLegacy(client);
        }

        // 403 means insufficient permissions
        if (httpException.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
          log.warn("IQ Server connection verification failed: insufficient permissions");
          return new IqConnectionVerificationXo(false,
              "Insufficient permissions. The configured IQ user needs 'Evaluate Individual Components' permission.");
        }

        // other HTTP errors are rethrown
        throw httpException;
      }
    } catch (IOException e) {
      log.debug("Failed to verify connection to  IQ Server", e);
      return new IqConnectionVerificationXo(false, e.getMessage());
    }
  }

  /**
   * Fallback for servers without the newer verification call: it lists the applications available
   * for evaluation and treats any answer as a working connection.
   */
  private IqConnectionVerificationXo verifyConnectionLegacy(RestClient.Base client) throws IOException {
    final ApplicationSummaryList applicationList = client.getApplicationsForApplicationEvaluation();
    final List<ApplicationSummary> applications = applicationList.getApplicationSummaries();

    // Legacy endpoint doesn't provide explicit permission information.
    // An empty list could mean:
    // 1. No applications configured (success)
    // 2. User lacks permissions (failure, but we can't tell)
    if (applications.isEmpty()) {
      log.warn("No applications returned from legacy IQ Server endpoint. " +
          "This is ambiguous - could be no permissions or no apps configured.");

      // An empty list still counts as success because the connection itself worked; the message
      // carries the doubt about permissions instead.
      return new IqConnectionVerificationXo(true,
          "Connection successful. No applications found - this could mean no apps are configured " +
              "or insufficient permissions. Upgrade IQ Server for explicit permission validation.");
    }

    return handleSuccessfulVerification(applicationList);
  }

  /**
   * Builds the success message from the application names. For example, apps named alpha and beta
   * give "Connection successful! Applications: alpha, beta", while an empty list gets its own
   * message.
   */
  private IqConnectionVerificationXo handleSuccessfulVerification(ApplicationSummaryList applicationList) {
    final List<ApplicationSummary> applications = applicationList.getApplicationSummaries();

    if (applications.isEmpty()) {
      return new IqConnectionVerificationXo(true, "Connection successful! No applications configured yet.");
    }

    String applicationNames = applications.stream()
        .map(ApplicationSummary::getName)
        .collect(Collectors.joining(", "));

    return new IqConnectionVerificationXo(true, "Connection successful! Applications: " + applicationNames);
  }

  @RequiresAuthentication
  @RequiresPermissions("nexus:settings:update")
  @POST
  @Path("/enable")
  @Override
  public void enableIq() {
    // Fails with 400 before touching the connector, so only an existing configuration is re-saved,
    // with just the active flag changed.
    checkIqIsConfigured();
    clmConnector.configure(clmConnector.getConfiguration(), true);
  }

  @RequiresAuthentication
  @RequiresPermissions("nexus:settings:update")
  @POST
  @Path("/disable")
  @Override
  public void disableIq() {
    checkIqIsConfigured();
    clmConnector.configure(clmConnector.getConfiguration(), false);
  }

  /**
   * Shared guard for enable and disable; the message is a quoted string so the body is valid JSON,
   * matching the declared media type.
   */
  private void checkIqIsConfigured() {
    if (!clmConnector.isConfigured()) {
      throw new WebApplicationMessageException(Response.Status.BAD_REQUEST,
          "\"IQ Server is not configured\"", MediaType.APPLICATION_JSON);
    }
  }
}
