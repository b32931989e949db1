/*
 * Exposes admin REST endpoints that read, create and delete another user's token, keyed by a user
 * id and a realm taken from the URL path. Each endpoint first rejects the request when tokens are
 * disabled. It then trims the user id and screens it for control characters, confirms the user
 * exists through the security system, and resolves the path realm to one of the configured
 * authentication realm ids before calling the token service. Unknown users and realms end as JSON
 * error responses; get and delete also answer 404 when no token exists, while create answers 409
 * when one does. Reads and deletes post audit events naming the acting admin when an event manager
 * is injected, and creation passes that admin to the service as the token's creator.
 */
package com.telralix.nexus.usertoken.plugin.rest.internal;

import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.UserTokenService;
import com.telralix.nexus.usertoken.plugin.rest.internal.resources.doc.ResetUserTokenApiResourceDoc;
import com.telralix.nexus.usertoken.plugin.rest.model.UserTokenXO;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.bootstrap.entrypoint.edition.NexusEditionSelector;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.rest.NotCacheable;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.anonymous.AnonymousHelper;
import org.sonatype.nexus.security.realm.RealmManager;
import org.sonatype.nexus.security.realm.SecurityRealm;
import org.sonatype.nexus.security.user.UserManager;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.sonatype.nexus.security.usertoken.event.UserTokenAdminDeletedEvent;
import org.sonatype.nexus.security.usertoken.event.UserTokenAdminReadEvent;
import org.sonatype.nexus.validation.Validate;

import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.CONFLICT;
import static javax.ws.rs.core.Response.Status.CREATED;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

/**
 * Provides REST methods for reading, creating and resetting the user tokens of users.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public abstract class ResetUserTokenApiResource
    extends ComponentSupport
    implements Resource, ResetUserTokenApiResourceDoc
{
  /**
   * getAllRealmIds replaces this id with NEXUS_AUTHENTICATING_REALM, so a path realm can only
   * resolve to the latter name.
   */
  public static final String NEXUS_AUTHORIZING_REALM = "NexusAuthorizingRealm";

  public static final String NEXUS_AUTHENTICATING_REALM = "NexusAuthenticatingRealm";

  /**
   * The int part 86,400 is multiplied by the long 1000L, giving 86,400,000 ms. buildUserTokenXO
   * multiplies this by the configured expiration days.
   */
  private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

  private final UserTokenService userTokenService;

  private final SecuritySystem securitySystem;

  private final RealmManager realmManager;

  /**
   * Computed once at construction from the injected user managers. getAllRealmIds keeps only
   * available realms whose id appears in this list.
   */
  private final List<String> authenticationRealms;

  private final NexusEditionSelector editionSelector;

  /**
   * Field-injected rather than constructor-injected; get and delete skip their audit events while
   * it is null.
   */
  @Inject
  protected EventManager eventManager;

  protected ResetUserTokenApiResource(
      final UserTokenService userTokenService,
      final SecuritySystem securitySystem,
      final RealmManager realmManager,
      final List<UserManager> userManagers,
      final NexusEditionSelector editionSelector)
  {
    this.userTokenService = checkNotNull(userTokenService);
    this.securitySystem = checkNotNull(securitySystem);
    this.realmManager = checkNotNull(realmManager);
    this.editionSelector = checkNotNull(editionSelector);
    this.authenticationRealms = AnonymousHelper.getAuthenticationRealms(checkNotNull(userManagers));
  }

  /**
   * @deprecated Use the DELETE method on the /user-token endpoint instead.
   */
  @Override
  @DELETE
  @Path("{userId}/{realm}/user-token-reset")
  @RequiresAuthentication
  @RequiresPermissions("nexus:usertoken-user:delete")
  @Deprecated
  public void reset(
      @NotNull @PathParam("userId") final String userId,
      @NotNull @PathParam("realm") final String realm,
      @Context final HttpServletRequest request)
  {
    // Runs before any input checks, so a disabled service answers 400 even for a malformed or
    // unknown user id.
    checkIfUserTokenServiceIsEnabled(userId);

    // Trimming strips leading and trailing whitespace, including tabs and line breaks, so only
    // interior ones fail the validation below.
    String validatedUserId = userId.trim();
    validateNoLogInjection(validatedUserId, "userId");

    String validatedRealmId = normalizeRealmFromPath(realm);

    try {
      // Called only for its exception; the returned user is discarded.
      securitySystem.getUser(validatedUserId);
    }
    catch (UserNotFoundException unfe) {
      // handleUserNotFound always throws, so an unknown user never reaches the removal.
      handleUserNotFound(validatedUserId, unfe);
    }

    // No existence check or audit event precedes this removal, unlike in delete.
    userTokenService.remove(validatedUserId, validatedRealmId);
  }

  /**
   * Validates that string parameters do not contain any characters that could be used for log injection.
   *
   * @param value     the string value to validate
   * @param fieldName the field name for error messages
   */
  private void validateNoLogInjection(String value, String fieldName) {
    if (value == null) {
      return;
    }

    // Carriage return, line feed, tab and the two Unicode separators are rejected. A match ends
    // the request with status 400 naming the field.
    if (value.contains("\n") ||
        value.contains("\r") ||
        value.contains("\t") ||
        value.contains("\u2028") || // Unicode line separator
        value.contains("\u2029"))   // Unicode paragraph separator
    {
      throw new WebApplicationMessageException(
          400,
          fieldName,
          "\"" + fieldName + " contains invalid characters.\"",
          APPLICATION_JSON);
    }
  }

  /**
   * Matches the trimmed segment case-insensitively against getAllRealmIds and returns the list's
   * own spelling, so the token service gets the canonical id. For example, "
   * nexusauthenticatingrealm" resolves to "NexusAuthenticatingRealm" when that realm is listed; no
   * match gives status 422.
   */
  private String normalizeRealmFromPath(String realm) {
    String validatedRealmId = realm.trim();
    validateNoLogInjection(validatedRealmId, "realm");

    List<String> securityRealmIds = getAllRealmIds();

    return securityRealmIds.stream()
        .filter(realmId -> realmId.equalsIgnoreCase(validatedRealmId))
        .findFirst()
        .orElseThrow(() -> new WebApplicationMessageException(
            422,
            validatedRealmId,
            "\"Realm name is not valid.\"",
            APPLICATION_JSON));
  }

  /**
   * Get User Token for a user
   */
  @Override
  @GET
  @Path("{userId}/{realm}/user-token")
  @RequiresAuthentication
  @RequiresPermissions("nexus:usertoken-user:read")
  @Validate
  @NotCacheable
  public UserTokenXO get(
      @NotNull @PathParam("userId") final String rawUserId,
      @NotNull @PathParam("realm") final String rawRealm,
      @Context final HttpServletRequest request)
  {
    checkIfUserTokenServiceIsEnabled(rawUserId);

    String userId = rawUserId.trim();
    validateNoLogInjection(userId, "userId");

    try {
      securitySystem.getUser(userId);
    }
    catch (UserNotFoundException unfe) {
      handleUserNotFound(userId, unfe);
    }

    String normalizedRealm = normalizeRealmFromPath(rawRealm);

    UserTokenRecord userTokenRecord = userTokenService.get(userId, normalizedRealm);

    // A null record means the user has no token in that realm.
    if (userTokenRecord == null) {
      throw new WebApplicationMessageException(
          NOT_FOUND,
          userId,
          "\"Token not found for user '" + userId + "' in realm '" + normalizedRealm + "'.\"",
          APPLICATION_JSON);
    }

    // Post audit event for an admin reading the user's token
    PrincipalCollection principals = SecurityUtils.getSubject().getPrincipals();
    // The audit event needs both a subject with principals and an injected event manager; without
    // them the token is still returned, just unaudited.
    if (principals != null && eventManager != null) {
      String adminUserId = principals.getPrimaryPrincipal().toString();
      // Shiro returns realm names as a set, so the first one iterated stands for the admin's
      // realm, and an empty set records null.
      String adminRealm = principals.getRealmNames().isEmpty() ? null : principals.getRealmNames().iterator().next();
      eventManager.post(new UserTokenAdminReadEvent(userId, normalizedRealm, adminUserId, adminRealm));
    }

    // false keeps the pass code out of read responses.
    return buildUserTokenXO(userTokenRecord, userId, normalizedRealm, false);
  }

  /**
   * Create User Token for a user
   */
  @Override
  @POST
  @Path("{userId}/{realm}/user-token")
  @RequiresAuthentication
  @RequiresPermissions("nexus:usertoken-user:create")
  @Validate
  @NotCacheable
  public Response create(
      @NotNull @PathParam("userId") final String rawUserId,
      @NotNull @PathParam("realm") final String rawRealm,
      @Context final HttpServletRequest request)
  {
    checkIfUserTokenServiceIsEnabled(rawUserId);

    String userId = rawUserId.trim();
    validateNoLogInjection(userId, "userId");

    try {
      securitySystem.getUser(userId);
    }
    catch (UserNotFoundException unfe) {
      handleUserNotFound(userId, unfe);
    }

    String normalizedRealm = normalizeRealmFromPath(rawRealm);

    // Check if token already exists
    UserTokenRecord existingToken = userTokenService.get(userId, normalizedRealm);
    // Creation never overwrites: an existing token makes this a 409, so it has to be deleted
    // first.
    if (existingToken != null) {
      throw new WebApplicationMessageException(
          CONFLICT,
          userId,
          "\"User token already exists for user '" + userId + "' in realm '" + normalizedRealm + "'.\"",
          APPLICATION_JSON);
    }

    // Get the creating admin's user info
    PrincipalCollection principals = SecurityUtils.getSubject().getPrincipals();
    // Both values fall back to null when the subject has no principals, and are passed to the
    // service as the token's creator.
    String adminUserId = principals != null ? principals.getPrimaryPrincipal().toString() : null;
    String adminRealm = principals != null && !principals.getRealmNames().isEmpty() ?
        principals.getRealmNames().iterator().next() : null;

    // Create token, recording the admin who created it
    PrincipalCollection targetPrincipals = new SimplePrincipalCollection(userId, normalizedRealm);
    // The token belongs to the target user under the resolved realm, not to the calling admin.
    UserTokenRecord newToken = userTokenService.create(targetPrincipals, adminUserId, adminRealm);
    // Include passCode in creation response
    UserTokenXO userTokenXO = buildUserTokenXO(newToken, userId, normalizedRealm, true);
    // Only this creation response is built with the pass code included.
    return Response.status(CREATED).entity(userTokenXO).type(APPLICATION_JSON).build();
  }

  private void checkIfUserTokenServiceIsEnabled(final String userId) {
    if (!userTokenService.isEnabled()) {
      throw new WebApplicationMessageException(
          Response.Status.BAD_REQUEST,
          userId,
          "\"User tokens are not enabled.\"",
          APPLICATION_JSON);
    }
  }

  /**
   * Recomputed on each call from the available realms, keeping only ids in authenticationRealms
   * and renaming NexusAuthorizingRealm to NexusAuthenticatingRealm.
   */
  private List<String> getAllRealmIds() {
    return realmManager.getAvailableRealms(true)
        .stream()
        .map(SecurityRealm::getId)
        .filter(authenticationRealms::contains)
        .map(id -> id.equals(NEXUS_AUTHORIZING_REALM) ? NEXUS_AUTHENTICATING_REALM : id)
        .collect(Collectors.toList());
  }

  /**
   * Logs the exception only at debug level, then always throws a 404, so callers treat it as a
   * terminating branch.
   */
  private void handleUserNotFound(final String userId, final UserNotFoundException unfe) {
    log.debug("Unable to locate userId: {}", userId, unfe);

    throw new WebApplicationMessageException(
        Response.Status.NOT_FOUND,
        userId,
        "\"User '" + userId + "' not found.\"",
        APPLICATION_JSON);

  }

  /**
   * Delete User Token for a user
   */
  @Override
  @DELETE
  @Path("{userId}/{realm}/user-token")
  @RequiresAuthentication
  @RequiresPermissions("nexus:usertoken-user:delete")
  public void delete(
      @NotNull @PathParam("userId") final String userId,
      @NotNull @PathParam("realm") final String realm,
      @Context final HttpServletRequest request)
  {
    // Same checks as reset, but the user is confirmed before the realm is resolved, so an unknown
    // user gives 404 before a bad realm can give 422.
    checkIfUserTokenServiceIsEnabled(userId);

    String validatedUserId = userId.trim();
    validateNoLogInjection(validatedUserId, "userId");

    try {
      securitySystem.getUser(validatedUserId);
    }
    catch (UserNotFoundException unfe) {
      handleUserNotFound(validatedUserId, unfe);
    }

    String validatedRealmId = normalizeRealmFromPath(realm);

    // Check if token exists before deleting
    UserTokenRecord existingToken = userTokenService.get(validatedUserId, validatedRealmId);
    // Deleting a missing token answers 404 instead of reaching remove.
    if (existingToken == null) {
      throw new WebApplicationMessageException(
          Response.Status.NOT_FOUND,
          validatedUserId,
          "\"Token not found for user '" + validatedUserId + "' in realm '" + validatedRealmId + "'.\"",
          APPLICATION_JSON);
    }

    userTokenService.remove(validatedUserId, validatedRealmId);

    // Post audit event for an admin deleting the user's token
    PrincipalCollection principals = SecurityUtils.getSubject().getPrincipals();
    // The deleted event is posted only after remove returns, under the same conditions as the read
    // event in get.
    if (principals != null && eventManager != null) {
      String adminUserId = principals.getPrimaryPrincipal().toString();
      String adminRealm = principals.getRealmNames().isEmpty() ? null : principals.getRealmNames().iterator().next();
      eventManager.post(new UserTokenAdminDeletedEvent(validatedUserId, validatedRealmId, adminUserId, adminRealm));
    }
  }

  /**
   * User id and realm come from the normalized request values, not from the record.
   */
  private UserTokenXO buildUserTokenXO(final UserTokenRecord record, final String userId, final String realm,
      final boolean includePassCode)
  {
    com.telralix.nexus.usertoken.plugin.rest.model.UserTokenXO response =
        new com.telralix.nexus.usertoken.plugin.rest.model.UserTokenXO()
            .withUserId(userId)
            .withRealm(realm)
            .withNameCode(record.getUserToken().getNameCode())
            .withCreated(record.getCreated());

    // Only create passes true; String.valueOf turns whatever getPassCode returns into text.
    if (includePassCode) {
      response.withPassCode(String.valueOf(record.getUserToken().getPassCode()));
    }

    // With expiration on but no day count configured, neither expires nor isExpired is set. With
    // expiration off, isExpired is false and expires stays unset.
    if (userTokenService.isExpirationEnabled()) {
      userTokenService.getExpirationDays().ifPresent(expirationDays -> {
        // For example, a token created at epoch millisecond 1,000 with 30 days gives 1,000 + 30 ×
        // 86,400,000 = 2,592,001,000.
        long expiresTimestamp = record.getCreated().getTime() + (expirationDays * MILLIS_PER_DAY);
        response.withExpires(new Date(expiresTimestamp));
        // The expired flag comes from the service's own check, not from the timestamp computed
        // above.
        response.withIsExpired(userTokenService.isExpired(record));
      });
    }
    else {
      response.withIsExpired(false);
    }

    // Creator fields are copied only when present, so records without them leave those fields
    // absent from the response.
    if (record.getCreatedByUserId() != null) {
      response.withCreatedByUserId(record.getCreatedByUserId());
    }

    if (record.getCreatedByRealm() != null) {
      response.withCreatedByRealm(record.getCreatedByRealm());
    }
    return response;
  }
}
