/*
 * Exposes user-token administration as JSON REST calls: deleting every stored token, reading and
 * changing the token settings, and a filtered, paginated listing of token metadata. Each call
 * delegates to UserTokenService, which holds all token state; this class keeps only its injected
 * collaborators. Bulk deletion writes success or failure through the audit helper, while settings
 * updates and listings post events on the EventManager instead. An IllegalStateException from the
 * service is read as "tokens disabled" and answered with 400, and other failures mostly become 500
 * with a generic JSON message. Subclasses bind a URI and supply the servlet request for the
 * request-less methods declared in UserTokensApiResourceDoc.
 */
package com.telralix.nexus.usertoken.plugin.api;

import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.UserTokenService;
import com.telralix.nexus.usertoken.plugin.audit.UserTokenAuditHelper;
import com.telralix.nexus.usertoken.plugin.rest.model.UserTokenListXO;
import com.telralix.nexus.usertoken.plugin.rest.model.UserTokenXO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.datastore.api.DataAccessException;
import org.sonatype.nexus.rest.NotCacheable;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.rest.WebApplicationMessageException;
import org.sonatype.nexus.security.usertoken.event.UserTokenAdminListedEvent;
import org.sonatype.nexus.security.usertoken.event.UserTokenConfigChangedEvent;

import static com.google.common.base.Preconditions.checkNotNull;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

/**
 * Left abstract because the request-less resetAllUserTokens() and setServiceStatus(model) from the
 * doc interface are implemented only by subclasses, which forward their injected request to the
 * overloads here.
 */
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
public abstract class UserTokensApiResource
    extends ComponentSupport
    implements Resource, UserTokensApiResourceDoc
{
  /**
   * Reported whenever getExpirationDays() is empty, so status responses always carry a number even
   * when the service supplies none.
   */
  private static final int DEFAULT_EXPIRATION_DAYS = 30;

  private final UserTokenService userTokens;

  private final EventManager eventManager;
  private final UserTokenAuditHelper auditHelper;

  public UserTokensApiResource(final UserTokenService userTokens,
                               final EventManager eventManager,
                               final UserTokenAuditHelper auditHelper)
  {
    // Every collaborator is checked here, so a missing dependency fails at construction with
    // NullPointerException rather than on the first request.
    this.userTokens = checkNotNull(userTokens);
    this.eventManager = checkNotNull(eventManager);
    this.auditHelper = checkNotNull(auditHelper);
  }

  /**
   * Not an override; subclasses call it with their request so audit entries can carry request
   * details.
   */
  @DELETE
  @RequiresAuthentication
  @RequiresPermissions("nexus:usertoken-users:delete")
  public void resetAllUserTokens(@Context HttpServletRequest request) {
    Map<String, Object> auditAttributes = new HashMap<>();

    try {
      // The count is taken before removeAll so the audit entry records how many tokens existed
      // before deletion.
      int tokenCount = userTokens.getRecordCount();
      auditAttributes.put("tokenCount", tokenCount);

      userTokens.removeAll();

      // Audited only after removeAll returns, so a success entry is never written for a deletion
      // that threw.
      auditHelper.recordAudit("bulk_delete_all", "all-tokens", true, auditAttributes, request);
    } catch (IllegalStateException ex) {
      auditHelper.recordFailure("bulk_delete_all", "all-tokens",
          "User tokens are not enabled", request);
      // The message is a quoted string literal so the body is valid JSON under the declared media
      // type.
      throw new WebApplicationMessageException(Response.Status.BAD_REQUEST, "\"User tokens are not enabled.\"",
          APPLICATION_JSON);
    } catch (DataAccessException ex) {
      // Database failures are logged in full, but the client receives only a generic message; the
      // exception text goes to the audit record.
      log.error("Database error while deleting all user tokens", ex);
      auditHelper.recordFailure("bulk_delete_all", "all-tokens",
          "Database error: " + ex.getMessage(), request);
      throw new WebApplicationMessageException(INTERNAL_SERVER_ERROR,
          "\"Database error occurred. Please try again later.\"", APPLICATION_JSON);
    } catch (Exception ex) {
      // This catch must stay last, since it would otherwise swallow the two specific cases above.
      log.error("Unexpected error deleting all user tokens", ex);
      auditHelper.recordFailure("bulk_delete_all", "all-tokens",
          "Unexpected error: " + ex.getMessage(), request);
      // Rethrown unchanged after auditing, so the caller sees the original exception rather than a
      // mapped response.
      throw ex;
    }
  }

  @Override
  @GET
  @RequiresAuthentication
  @RequiresPermissions("nexus:usertoken-settings:read")
  public UserTokensApiModel serviceStatus() {
    // Days falls back to 30 when the service returns no value.
    return new UserTokensApiModel(userTokens.isEnabled(),
        userTokens.isProtectContent(),
        userTokens.isExpirationEnabled(),
        userTokens.getExpirationDays().orElse(DEFAULT_EXPIRATION_DAYS));
  }

  @PUT
  @RequiresAuthentication
  @RequiresPermissions("nexus:usertoken-settings:update")
  public UserTokensApiModel setServiceStatus(@NotNull @Valid final UserTokensApiModel model, @Context HttpServletRequest request) {

    // Update settings
    userTokens.setEnabled(model.isEnabled());
    // The four setters run one after another with no rollback, so a failure partway leaves the
    // earlier settings already applied.
    userTokens.setProtectContent(model.isProtectContent());
    userTokens.setExpirationEnabled(model.isExpirationEnabled());
    userTokens.setExpirationDays(model.getExpirationDays());

    // Post event for event-driven audit
    eventManager.post(new UserTokenConfigChangedEvent(
        model.isEnabled(),
        model.isProtectContent(),
        model.isExpirationEnabled(),
        model.getExpirationDays()));

    // Values are read back from the service instead of echoing the model, so the response shows
    // what the service actually reports; the event above carries the requested values.
    return new UserTokensApiModel(userTokens.isEnabled(),
        userTokens.isProtectContent(),
        userTokens.isExpirationEnabled(),
        userTokens.getExpirationDays().orElse(DEFAULT_EXPIRATION_DAYS));
  }

  /**
   * List all user tokens with optional filtering and pagination.
   * Returns user token metadata only - passCode values are NEVER included.
   */
  @Override
  @GET
  @Path("tokens")
  @RequiresAuthentication
  @RequiresPermissions("nexus:usertoken-users:read")
  @NotCacheable
  public Response list(@QueryParam("realm") final String realm,
                       @QueryParam("userId") final String userId,
                       @QueryParam("includeExpired") final boolean includeExpired,
                       @QueryParam("skip") final Integer skip,
                       @QueryParam("limit") final Integer limit,
                       @Context final HttpServletRequest request)
  {
    // Trim whitespace from username and realm parameters
    final String normalizedRealm = realm != null ? realm.trim() : null;
    // Trimming only strips whitespace; a blank parameter becomes an empty string, not null.
    final String normalizedUserId = userId != null ? userId.trim() : null;

    // Realm and userId pass through as filters and may be null.
    return listTokens(normalizedRealm, normalizedUserId, includeExpired, skip, limit);
  }

  /**
   * Shared implementation for listing user tokens.
   */
  private Response listTokens(final String realm,
                              final String userId,
                              final boolean includeExpired,
                              final Integer skip,
                              final Integer limit)
  {
    // WebApplicationMessageExceptions thrown inside this block are rethrown by the first catch, so
    // validation errors stay 400 instead of falling into the generic 500 handler.
    try {
      // Validate pagination parameters
      final int actualSkip = skip != null ? skip : 0;
      // Absent parameters default to skip 0 and limit 25.
      final int actualLimit = limit != null ? limit : 25;

      if (actualSkip < 0) {
        throw new WebApplicationMessageException(BAD_REQUEST,
            "\"Invalid request parameters. Check filter values and pagination settings.\"",
            APPLICATION_JSON);
      }

      // Limit must lie in 1..100; for example limit 0 or 101 is rejected with 400.
      if (actualLimit < 1 || actualLimit > 100) {
        throw new WebApplicationMessageException(BAD_REQUEST,
            "\"Invalid request parameters. Check filter values and pagination settings.\"",
            APPLICATION_JSON);
      }

      // Get total count
      final int totalCount = userTokens.count(realm, userId, includeExpired);

      // Get paginated list
      final List<UserTokenRecord> records = userTokens.list(realm, userId, includeExpired, actualSkip, actualLimit);

      // Convert to XO (without passCode)
      final List<UserTokenXO> items = records.stream()
          .map(this::buildUserTokenXO)
          .collect(Collectors.toList());

      // Build response
      final UserTokenListXO response = new UserTokenListXO().withItems(items);

      // Add pagination token if there are more results
      if (actualSkip + actualLimit < totalCount) {
        // The token is the next skip value as text. Example: skip 0, limit 25, total 60 gives
        // "25"; skip 25 gives "50"; skip 50 gives none because 75 is not below 60.
        response.withContinuationToken(String.valueOf(actualSkip + actualLimit));
      }

      // Emit event for event-driven audit (count only, no details)
      final PrincipalCollection adminPrincipals = SecurityUtils.getSubject().getPrincipals();
      // The event is posted only when the calling subject has principals; its count is the size of
      // this page, not totalCount.
      if (adminPrincipals != null && eventManager != null) {
        // The admin's realm is the first realm name of the caller's principals, or null if there
        // is none.
        final String adminUserId = adminPrincipals.getPrimaryPrincipal().toString();
        final String adminRealm = adminPrincipals.getRealmNames().isEmpty() ? null :
            adminPrincipals.getRealmNames().iterator().next();
        eventManager.post(new UserTokenAdminListedEvent(
            adminUserId, adminRealm, realm, userId, includeExpired, items.size()));
      }

      return Response.ok(response).build();

    } catch (WebApplicationMessageException e) {
      // Re-throw validation and other WebApplicationMessageException
      throw e;
    } catch (IllegalStateException e) {
      // User tokens not enabled
      throw new WebApplicationMessageException(BAD_REQUEST, "\"User tokens are not enabled.\"",
          APPLICATION_JSON);
    } catch (Exception e) {
      // Any remaining exception, including one raised while building an item, is logged and
      // answered with a generic 500.
      log.error("Unexpected error listing user tokens", e);
      throw new WebApplicationMessageException(INTERNAL_SERVER_ERROR,
          "\"Unexpected server error. Please try again later.\"", APPLICATION_JSON);
    }
  }

  /**
   * The realm is the first realm name in the record's principals; an empty set makes next() throw,
   * which listTokens turns into a 500. The passCode is never copied.
   */
  private UserTokenXO buildUserTokenXO(final UserTokenRecord record) {
    final UserTokenXO response = new UserTokenXO()
        .withUserId(record.getUserName())
        .withRealm(record.getPrincipals().getRealmNames().iterator().next())
        .withNameCode(record.getUserToken().getNameCode())
        .withCreated(record.getCreated());
    // Calculate and include expiration date if expiration is enabled
    if (userTokens.isExpirationEnabled()) {
      // If expiration is enabled but no day count is present, neither expires nor isExpired is
      // set.
      userTokens.getExpirationDays().ifPresent(expirationDays -> {
        // The L suffix forces long arithmetic: 30 days is 2,592,000,000 ms, which exceeds
        // Integer.MAX_VALUE (2,147,483,647).
        long expiresTimestamp = record.getCreated().getTime() + (expirationDays * 86400000L);
        response.withExpires(new Date(expiresTimestamp));

        // Check if token is currently expired based on expiration policy
        boolean isExpired = userTokens.isExpired(record);
        response.withIsExpired(isExpired);
      });
    } else {
      // If expiration is disabled, token never expires
      response.withIsExpired(false);
    }
    // The creator fields are set only when present; the record interface returns null for them by
    // default.
    if (record.getCreatedByUserId() != null) {
      response.withCreatedByUserId(record.getCreatedByUserId());
    }
    if (record.getCreatedByRealm() != null) {
      response.withCreatedByRealm(record.getCreatedByRealm());
    }
    return response;
  }
}
