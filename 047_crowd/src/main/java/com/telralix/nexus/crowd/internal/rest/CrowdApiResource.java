/*
 * Serves REST endpoints that read and change the Crowd connection settings, test a connection and
 * clear the Crowd realm's caches, with the base path supplied by each subclass. readSettings maps
 * the stored CrowdConfiguration plus the enabled and realm-active flags to a CrowdApiXO, masking
 * the password. updateSettings and verifyConnection both turn a submitted CrowdApiXO into a
 * configuration through toConfiguration, which resolves a masked password back to the stored one.
 * Failures in verifyConnection are logged at debug level and turned into a 400 response whose text
 * comes from getCauseMessage.
 */
package com.telralix.nexus.crowd.internal.rest;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.telralix.nexus.crowd.Crowd;
import com.telralix.nexus.crowd.CrowdConfiguration;
import com.telralix.nexus.crowd.internal.CrowdRealm;

import jakarta.inject.Inject;

import java.net.UnknownHostException;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.SSLException;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.DataBindingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.cache.Cache;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.rapture.PasswordPlaceholder;
import org.sonatype.nexus.rest.NotCacheable;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.validation.Validate;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Objects.nonNull;

@Produces({MediaType.APPLICATION_JSON})
public class CrowdApiResource
    extends ComponentSupport
    implements Resource, CrowdApiResourceDoc
{
  private final Crowd crowd;

  private final CrowdRealm crowdRealm;

  @Inject
  public CrowdApiResource(final Crowd crowd, final CrowdRealm crowdRealm) {
    this.crowd = checkNotNull(crowd);
    this.crowdRealm = checkNotNull(crowdRealm);
  }

  @Override
  @GET
  @NotCacheable
  @RequiresPermissions("nexus:crowd:read")
  public CrowdApiXO readSettings() {
    // getBlankCrowdXo runs on every call because orElse takes a value rather than a supplier, but
    // its result is returned only when no configuration is stored.
    return Optional
        .ofNullable(crowd.configuration())
        .map(crowdConfiguration -> {
        CrowdApiXO crowdXo = new CrowdApiXO();
        crowdXo.setEnabled(crowd.isEnabled());
        crowdXo.setRealmActive(crowd.isRealmActive());
        crowdXo.setApplicationName(crowdConfiguration.getApplicationName());
            // The real password is never sent out; the client gets a placeholder, which
            // getPassword recognises when it comes back on update or verify.
            crowdXo.setApplicationPassword(PasswordPlaceholder.get(crowdConfiguration.getApplicationPassword()));
        crowdXo.setUrl(crowdConfiguration.getCrowdServerUrl());
        crowdXo.setUseTrustStoreForUrl(crowdConfiguration.getUseTrustStore());
        crowdXo.setTimeout(crowdConfiguration.getHttpTimeout());
        return crowdXo;
      }).orElse(getBlankCrowdXo());
  }

  @Override
  @PUT
  @Validate
  @RequiresAuthentication
  @RequiresPermissions("nexus:crowd:update")
  public CrowdApiXO updateSettings(@NotNull @Valid final CrowdApiXO crowdSettings) {
    // toConfiguration swaps a placeholder password for the stored one, so saving the form
    // unchanged keeps the existing password.
    crowd.configure(toConfiguration(crowdSettings));
    crowd.setEnabled(crowdSettings.getEnabled());
    crowd.setRealmActive(crowdSettings.getRealmActive());
    // Re-reading returns the settings as Crowd now reports them, with the password masked again,
    // rather than echoing the request.
    return readSettings();
  }

  @Override
  @POST
  @Validate
  @Path("/verify-connection")
  @RequiresAuthentication
  @RequiresPermissions("nexus:crowd:update")
  public void verifyConnection(@NotNull @Valid final CrowdApiXO crowdSettings) {
    try {
      // The client is built from the submitted settings, so a connection can be tested before the
      // settings are saved.
      crowd.client(toConfiguration(crowdSettings)).testConnection();
    }
    catch (Exception ex) {
      // The full stack trace goes only to the debug log; the caller gets the short message from
      // getCauseMessage.
      logTestConnectionException(ex);
      throw new WebApplicationMessageException(Status.BAD_REQUEST, getCauseMessage(ex, crowdSettings));
    }
  }

  @Override
  @POST
  @Path("/clear-cache")
  @RequiresAuthentication
  @RequiresPermissions("nexus:crowd:update")
  public void clearCache() {
    log.info("Clearing crowd cache");
    // Either cache may be null, for example when the realm has no caching, so each one is sized
    // and cleared only if it exists.
    Cache<Object, AuthenticationInfo> authenticationCache = crowdRealm.getAuthenticationCache();
    Cache<Object, AuthorizationInfo> authorizationCache = crowdRealm.getAuthorizationCache();

    if (nonNull(authenticationCache)) {
      log.debug("Authentication cache size: {}", authenticationCache.size());
      authenticationCache.clear();
    }
    if (nonNull(authorizationCache)) {
      log.debug("Authorization cache size: {}", authorizationCache.size());
      authorizationCache.clear();
    }
  }

  private CrowdApiXO getBlankCrowdXo() {
    CrowdApiXO blankCrowdSettings = new CrowdApiXO();
    blankCrowdSettings.setEnabled(false);
    blankCrowdSettings.setRealmActive(false);
    blankCrowdSettings.setApplicationName("");
    blankCrowdSettings.setApplicationPassword("");
    blankCrowdSettings.setUrl("");
    blankCrowdSettings.setUseTrustStoreForUrl(false);
    // Timeout is left null rather than zero, so the form shows no value.
    blankCrowdSettings.setTimeout(null);
    return blankCrowdSettings;
  }

  private CrowdConfiguration toConfiguration(final CrowdApiXO crowdSettings) {
    return new CrowdConfiguration()
        .withApplicationName(crowdSettings.getApplicationName())
        .withApplicationPassword(getPassword(crowdSettings))
        .withCrowdServerUrl(crowdSettings.getUrl())
        .withUseTrustStore(Boolean.TRUE.equals(crowdSettings.getUseTrustStoreForUrl()))
        .withHttpTimeout(crowdSettings.getTimeout());
  }

  // With a placeholder submitted and a stored configuration, the stored password is returned; with
  // no stored configuration, the placeholder string itself is returned unchanged.
  private String getPassword(final CrowdApiXO crowdSettings) {
    // a placeholder password means the stored password is kept
    if (PasswordPlaceholder.is(crowdSettings.getApplicationPassword())) {
      CrowdConfiguration configuration = crowd.configuration();
      if (nonNull(configuration)) {
        return configuration.getApplicationPassword();
      }
    }
    return crowdSettings.getApplicationPassword();
  }

  private void logTestConnectionException(final Exception ex) {
    log.debug("Found the following problem while testing Crowd connection:", ex);
  }

  // Maps known Crowd failures to readable text. For example, an OperationFailedException caused by
  // an UnknownHostException yields "Unknown host <...>" built from the cause's message.
  private String getCauseMessage(final Exception ex, final CrowdApiXO crowdSettings) {
    if (ex instanceof OperationFailedException) {
      final Throwable cause = ex.getCause();
      if (cause instanceof SSLException) {
        return String.format("Could not connect to %s due to an SSL problem (%s)",
            crowdSettings.getUrl(), cause.getMessage());
      }
      if (cause instanceof UnknownHostException) {
        return String.format("Unknown host <%s>", cause.getMessage());
      }
      // A ClientProtocolException with an empty message carries nothing useful, so the deepest
      // cause's message is used instead.
      if (cause instanceof ClientProtocolException && Strings2.isEmpty(cause.getMessage())) {
        return getRootCause(cause).getMessage();
      }
      // With no cause, the OperationFailedException's own message is used.
      return (cause == null ? ex.getMessage() : cause.getMessage());
    }
    else if (ex instanceof InvalidAuthenticationException) {
      return "Invalid application name and/or password";
    }
    else if (ex instanceof ApplicationPermissionException) {
      return String.format("Application '%s' does not have required permission to list users",
          crowdSettings.getApplicationName());
    }
    else if (ex instanceof DataBindingException) {
      return String.format("The URL %s does not specify a valid Crowd User Management REST service",
          crowdSettings.getUrl());
    }
    else {
      // Any other exception reports the message of the deepest cause in its chain.
      return getRootCause(ex).getMessage();
    }
  }

  private Throwable getRootCause(final Throwable t) {
    // Walks the cause chain recursively and stops at a throwable with no cause or whose cause is
    // itself.
    if (!Objects.isNull(t.getCause()) && t.getCause() != t) {
      return getRootCause(t.getCause());
    }
    else {
      return t;
    }
  }
}
