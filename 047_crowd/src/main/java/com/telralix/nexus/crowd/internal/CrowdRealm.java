/*
 * Authenticates username/password logins against a Crowd server through the injected Crowd client,
 * and supplies the user's nested Crowd group names as roles for authorization. Authentication
 * checks the credentials with Crowd first and then verifies the licensed feature. If the license
 * check fails, login goes through only when the security system grants the configured
 * license-access permission to the freshly built principals. Crowd exception types are translated
 * to their Shiro counterparts, and the base realm caches both authentication and authorization
 * results. The two static log helpers are shared with the user manager and write stack traces only
 * when debug logging is enabled.
 */
package com.telralix.nexus.crowd.internal;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.google.common.collect.Sets;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.crowd.Crowd;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.enterprise.inject.Typed;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.pam.UnsupportedTokenException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.common.Description;
import org.sonatype.nexus.security.SecuritySystem;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Crowd security {@link Realm}.
 */
@Singleton
@Typed(Realm.class)
@Component
@ConditionalOnEdition(pro = true)
@Qualifier(CrowdRealm.NAME)
@Description("Crowd Realm")
public class CrowdRealm
    extends AuthorizingRealm
{
  private static final Logger log = LoggerFactory.getLogger(CrowdRealm.class);

  /**
   * Used as the realm name, as the bean qualifier, and as the name checked against the principals'
   * realm names during authorization.
   */
  public static final String NAME = "Crowd";

  private final Crowd crowd;

  private final SecuritySystem securitySystem;

  /**
   * Defaults to "nexus:*" when the property is absent; it is consulted only when license
   * verification fails.
   */
  private final String licenseAccessPermission;

  private final LicenseFeatureVerifier licenseVerifier;

  private final Feature feature;

  /**
   * The SecuritySystem is injected lazily, so Spring hands over a proxy that resolves the real
   * bean on first use, which happens inside the license fallback.
   */
  @Inject
  public CrowdRealm(final Crowd crowd,
      @Lazy final SecuritySystem securitySystem,
      @Value("${license-access-permission:nexus:*}") final String licenseAccessPermission,
      final LicenseFeatureVerifier licenseVerifier,
      @Qualifier("crowd") Feature feature)
  {
    this.crowd = checkNotNull(crowd);
    this.securitySystem = checkNotNull(securitySystem);
    this.licenseAccessPermission = checkNotNull(licenseAccessPermission);
    this.licenseVerifier = checkNotNull(licenseVerifier);
    this.feature = checkNotNull(feature);

    // doGetAuthorizationInfo compares the principals' realm names with getName(), so this must
    // stay equal to NAME or authorization would always bail out.
    setName(NAME);
    setAuthenticationCachingEnabled(true);
    setAuthorizationCachingEnabled(true);
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken authenticationToken) {
    // Only username/password tokens are handled; any other token type is rejected before Crowd is
    // contacted.
    if (!(authenticationToken instanceof UsernamePasswordToken)) {
      throw new UnsupportedTokenException("Token of type " + authenticationToken.getClass().getName()
          + " is not supported.  A " + UsernamePasswordToken.class.getName() + " is required.");
    }

    UsernamePasswordToken token = (UsernamePasswordToken) authenticationToken;
    try {
      // Shiro holds the password as a char array, while the Crowd client takes a String; each
      // Crowd rejection arrives as one of the exceptions caught below.
      User user = crowd.client().authenticateUser(
          token.getUsername(), new String(token.getPassword())
      );

      // The principal is the user name returned by Crowd rather than the typed one, and the
      // credentials are the token's own, so Shiro's credential matching compares the token with
      // itself.
      AuthenticationInfo info = new SimpleAuthenticationInfo(user.getName(), token.getCredentials(), getName());

      try {
        // The license is checked only after Crowd has accepted the credentials, so that principals
        // exist for the permission fallback below.
        this.licenseVerifier.verifyLicenseAndFeature(this.feature);
      }
      catch (LicensingException e) {
        try {
          // let them login anyway, but only if they have the permission to access/install a license
          if (this.securitySystem.isPermitted(info.getPrincipals(), this.licenseAccessPermission)) {
            return info;
          }
        }
        catch (Throwable t) {
          // ignore and fall through
          if (log.isDebugEnabled()) {
            // With debug enabled the full stack trace is logged; otherwise only the exception
            // class and message, following the same pattern as logError.
            log.error("Failed to lookup user '{}'.  Invalid license in place anyway.", token.getUsername(), t);
          }
          else {
            log.error("Failed to lookup user '{}' due to {}/{}.  Invalid license in place anyway.",
                token.getUsername(),
                t.getClass().getName(),
                t.getMessage());
          }
        }
        // Reached when the permission check returned false or threw, with the licensing failure
        // kept as the cause.
        throw new LockedAccountException("Unable to login due to license limitation", e);
      }

      return info;
    }
    catch (UserNotFoundException e) {
      // Translating Crowd's exceptions keeps unknown user, wrong password, inactive account and
      // expired credentials distinguishable for Shiro callers.
      throw new UnknownAccountException(e);
    }
    catch (InvalidAuthenticationException e) {
      throw new IncorrectCredentialsException(e);
    }
    catch (InactiveAccountException e) {
      throw new DisabledAccountException(e);
    }
    catch (ExpiredCredentialException e) {
      throw new ExpiredCredentialsException(
          "User credentials have expired for user: " + token.getUsername(), e
      );
    }
    catch (Exception e) {
      // Every other failure is logged without a stack trace outside debug mode and rethrown as a
      // generic AuthenticationException.
      logError(log, "Could not authenticate user '" + token.getUsername() + "' with Crowd", e);
      throw new AuthenticationException(
          "Could not authenticate user '" + token.getUsername() + "' with Crowd", e
      );
    }
  }

  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
    // Returning null adds no roles from this realm for principals that another realm
    // authenticated.
    if (!principals.getRealmNames().contains(getName())) {
      return null; //not for us, bail out
    }

    // The primary principal is the Crowd user name stored at authentication.
    String userId = principals.getPrimaryPrincipal().toString();

    try {
      // Fetches every nested group in one call (start 0, limit Integer.MAX_VALUE); the group names
      // become role names, and duplicates collapse in the set.
      return new SimpleAuthorizationInfo(Sets.newHashSet(crowd.client().getNamesOfGroupsForNestedUser(
          userId, 0, Integer.MAX_VALUE
      )));
    }
    catch (OperationFailedException | ApplicationPermissionException e) {
      // Client operation and permission failures are logged at error level and other failures at
      // warning level; either way the method falls through to return null.
      logError(log, "Could not retrieve authorization info from Crowd for '" + userId + "'", e);
    }
    catch (Exception e) {
      logWarning(log, "Could not retrieve authorization info from Crowd for '" + userId + "'", e);
    }

    return null;
  }

  /**
   * Only delegates to the base realm, as a public method that callers can use to evict the cached
   * authentication and authorization entries for these principals.
   */
  @Override
  public void clearCache(PrincipalCollection principals) {
    super.clearCache(principals);
  }

  //
  // IMPORTANT: Make sure we avoid logging the exception stack traces unless in DEBUG, otherwise logs get noisy
  //

  static void logError(Logger log, String message, Throwable t) {
    // For example, a refused connection is logged outside debug as the message followed by "due to
    // java.net.ConnectException/Connection refused".
    if (log.isDebugEnabled()) {
      log.error(message, t);
    }
    else {
      log.error(message + " due to {}/{}", t.getClass().getName(), t.getMessage());
    }
  }

  static void logWarning(Logger log, String message, Throwable t) {
    // Same formatting as logError, but at warning level.
    if (log.isDebugEnabled()) {
      log.warn(message, t);
    }
    else {
      log.warn(message + " due to {}/{}", t.getClass().getName(), t.getMessage());
    }
  }
}
