/*
 * Exposes reading, saving and testing of the IQ Server connection settings over REST. Reads
 * convert the connector's stored configuration into a transfer object, replacing any stored
 * password with a placeholder. Saving and testing both reject a PKI request that carries
 * credentials, and accept the placeholder back as meaning "keep the stored password". Saving
 * encrypts a newly entered password with PasswordHelper, stores the configuration and then
 * validates it against the server. Testing decrypts the stored password when needed and also
 * returns the application list. Every validation failure becomes a ValidationErrorsException whose
 * message is attached to the URL field.
 */
package com.telralix.nexus.clm.rest;

import com.telralix.clm.dto.model.application.ApplicationSummary;
import com.telralix.clm.dto.model.application.ApplicationSummaryList;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.insight.rm.rest.RestClientConfiguration;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.clm.ClmAuthenticationType;
import com.telralix.nexus.clm.ClmConfiguration;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.clm.model.ClmAuthenticationTypeXO;
import com.telralix.nexus.clm.model.ClmConfigurationXO;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.capabilities.model.SelectableEntryXO;
import org.sonatype.nexus.configuration.PasswordHelper;
import org.sonatype.plexus.components.cipher.PlexusCipherException;
import org.sonatype.sisu.siesta.common.Resource;
import org.sonatype.sisu.siesta.common.error.WebApplicationMessageException;
import org.sonatype.sisu.siesta.common.validation.ValidationErrorsException;

import static com.google.common.collect.Lists.newArrayList;
import static com.telralix.nexus.clm.ClmAuthenticationType.USER;
import static com.telralix.nexus.clm.model.ClmAuthenticationTypeXO.PKI;
import static org.apache.commons.lang.StringUtils.isNotBlank;

@Named
@Singleton
@Path("/clm")
public class ClmConfigurationResource
    implements Resource
{
  /**
   * Placeholder sent to clients in place of the real password. When a client posts it back
   * unchanged, the stored password is reused instead of the placeholder being saved or sent.
   */
  public static final String FAKE_PASSWORD = "--FAKE-PASSWORD--";

  private static final Logger log = LoggerFactory.getLogger(ClmConfigurationResource.class);

  /**
   * Field id used for every validation error raised here, including the authentication-mix error
   * that is not about the URL itself.
   */
  public static final String CLM_SERVER_URL_ID = "url";

  public static final String LINE_SEP = System.getProperty("line.separator");

  private final ClmConnector clmConnector;

  private final PasswordHelper passwordHelper;

  @Inject
  public ClmConfigurationResource(final ClmConnector clmConnector,
                                  final PasswordHelper passwordHelper)
  {
    this.clmConnector = clmConnector;
    this.passwordHelper = passwordHelper;
  }

  @GET
  @Produces({"application/json", "application/xml"})
  @RequiresPermissions("nexus:settings:read")
  public ClmConfigurationXO getClmConfiguration() {
    // A missing configuration is reported as 404 rather than as an empty object.
    ClmConfiguration config = clmConnector.getConfiguration();
    if (config == null) {
      throw new WebApplicationMessageException(Response.Status.NOT_FOUND, "IQ Server has not been configured");
    }

    ClmConfigurationXO clmConfigurationXO = new ClmConfigurationXO();
    clmConfigurationXO.setUrl(config.getUrl().toExternalForm());
    clmConfigurationXO.setTimeout(config.getTimeout());
    clmConfigurationXO.setProperties(config.getPropertiesAsString());
    clmConfigurationXO.setEnabled(clmConnector.isEnabled());
    clmConfigurationXO.setAuthenticationType(config.getAuthenticationType().toXO());
    // Username and password are filled only for USER authentication, and the password is always
    // the placeholder, so the stored value never leaves the server.
    if (USER == config.getAuthenticationType()) {
      clmConfigurationXO.setUsername(config.getUsername());
      clmConfigurationXO.setPassword(FAKE_PASSWORD);
    }
    return clmConfigurationXO;
  }

  @POST
  @Consumes({"application/json", "application/xml"})
  @Produces({"application/json", "application/xml"})
  @RequiresPermissions("nexus:settings:update")
  public ClmConfigurationXO doPost(ClmConfigurationXO clmConfigurationXO)
      throws ValidationErrorsException, InvalidConfigurationException, IOException, PlexusCipherException
  {
    log.debug("Received POST with url: {}", clmConfigurationXO.getUrl());
    // Runs before anything is built or stored, so a PKI request with credentials is rejected with
    // no change to the configuration.
    validateMutuallyExclusiveAuthentication(clmConfigurationXO);
    ClmConfiguration configuration = new ClmConfiguration()
        .withUrl(clmConfigurationXO.getUrl())
        .withTimeout(clmConfigurationXO.getTimeout())
        .withProperties(clmConfigurationXO.getProperties());

    if (clmConfigurationXO.getAuthenticationType() != null) {
      configuration.withAuthenticationType(ClmAuthenticationType.valueOf(clmConfigurationXO.getAuthenticationType()));
    }
    else {
      // No authentication type was sent, so fall back to USER
      log.debug("POST request is missing the ClmAuthenticationType, defaulting to {}", USER);
      configuration.withAuthenticationType(USER);
    }

    // The stored password is already encrypted, so it is reused as it is when the placeholder
    // comes back, while a newly entered password is encrypted before storing. PKI configurations
    // get no username or password.
    if (USER == configuration.getAuthenticationType()) {
      configuration.withUsername(clmConfigurationXO.getUsername())
          .withPassword(FAKE_PASSWORD.equals(clmConfigurationXO.getPassword()) ?
              clmConnector.getConfiguration().getPassword() :
              passwordHelper.encrypt(clmConfigurationXO.getPassword()));
    }

    // The configuration is stored before validation because getRestConfiguration() reads the
    // stored one. If validation then fails, the new configuration stays stored and only the
    // validation error is returned.
    clmConnector.setConfiguration(configuration);
    try {
      new RestClientFactory().forConfiguration(clmConnector.getRestConfiguration()).validateConfiguration();
      // Returns the configuration as read back from the connector, so a USER password comes back
      // as the placeholder.
      return getClmConfiguration();
    }
    catch (Exception e) {
      throw handleConfigurationValidationError(clmConfigurationXO, e);
    }
  }

  @POST
  @Path("testConnection")
  @Consumes({"application/json", "application/xml"})
  @Produces({"application/json", "application/xml"})
  @RequiresPermissions("nexus:settings:update")
  public List<SelectableEntryXO> testConnection(ClmConfigurationXO clmConfigurationXO) throws ValidationErrorsException {
    log.debug("Received POST (/testConnection) with url: {}", clmConfigurationXO.getUrl());
    validateMutuallyExclusiveAuthentication(clmConfigurationXO);
    try {
      // Intercept a "fake" user password if we are editing an existing configuration, otherwise assume user input...
      RestClientConfiguration restConfiguration;
      // PKI connections are built from URL and timeout alone, since credentials were already
      // rejected above.
      if (ClmAuthenticationTypeXO.PKI == clmConfigurationXO.getAuthenticationType()) {
        restConfiguration =  clmConnector.getRestConfiguration(clmConfigurationXO.getUrl(), clmConfigurationXO.getTimeout());
      }
      else { 
        // Unlike doPost, this path needs the plain password, so the stored encrypted one is
        // decrypted when the placeholder is sent. Nothing is stored, so the test has no effect on
        // the saved configuration.
        restConfiguration = clmConnector.getRestConfiguration(
            clmConfigurationXO.getUrl(),
            clmConfigurationXO.getTimeout(),
            clmConfigurationXO.getUsername(),
            FAKE_PASSWORD.equals(clmConfigurationXO.getPassword()) ? passwordHelper
                .decrypt(clmConnector.getConfiguration().getPassword()) : clmConfigurationXO.getPassword());
      }
      RestClient.Base client = new RestClientFactory().forConfiguration(restConfiguration);
      client.validateConfiguration();

      // also return our list of available applications...
      List<SelectableEntryXO> entries = newArrayList();
      // Entries use the same "name (publicId)" label format as ClmApplicationsResource.
      ApplicationSummaryList applications = client.getApplicationsForApplicationEvaluation();
      for (ApplicationSummary summary : applications.getApplicationSummaries()) {
        entries.add(new SelectableEntryXO()
            .withId(summary.getPublicId())
            .withName(summary.getName() + " (" + summary.getPublicId() + ")")
        );
      }

      return entries;
    }
    catch (Exception e) {
      throw handleConfigurationValidationError(clmConfigurationXO, e);
    }
  }

  private void validateMutuallyExclusiveAuthentication(final ClmConfigurationXO clmConfigurationXO) {
    // Only PKI is checked: a USER request may have blank credentials. Any non-blank username or
    // password, even alone, triggers the error.
    if (PKI == clmConfigurationXO.getAuthenticationType() && (isNotBlank(clmConfigurationXO.getUsername()) || isNotBlank(clmConfigurationXO.getPassword()))) {
      ValidationErrorsException validations = new ValidationErrorsException();
      validations.withError(CLM_SERVER_URL_ID,
          "To proceed with PKI Authentication, clear the username and password fields. Otherwise, please select User Authentication.");
      throw validations;
    }
  }

  /**
   * Returns the exception instead of throwing it, so callers write "throw handle...(...)" and the
   * compiler sees that the catch block ends there.
   */
  private ValidationErrorsException handleConfigurationValidationError(final ClmConfigurationXO clmConfigurationXO,
                                                                       final Exception e) {
    // The exception text is HTML-escaped before it goes into the message, for example "a<b"
    // becomes "a&lt;b".
    String message = String.format("Unable to validate IQ Server %s: %s",
        clmConfigurationXO.getUrl(),
        StringEscapeUtils.escapeHtml(e.getMessage()));
    ValidationErrorsException validations = new ValidationErrorsException();
    validations.withError(CLM_SERVER_URL_ID, message);
    return validations;
  }
}
