/*
 * Authenticates users from OIDC ID tokens and supplies their roles to Shiro. On each login,
 * doGetAuthenticationInfo checks the license feature. syncronizeUser then reads the claims named
 * by the stored OAuth2Configuration, or by the built-in defaults, and creates or updates the
 * matching OAuth2User. That user's id becomes the principal. doGetAuthorizationInfo later reloads
 * the user by that principal and returns the roles stored at the last login. The realm name
 * "OAuth2Realm" is also compared literally by the state contributor, user manager and logout
 * filter.
 */
package com.telralix.nexus.oauth2.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.bootstrap.entrypoint.oauth2.OAuth2Feature;
import com.telralix.nexus.oauth2.persist.entity.OAuth2Configuration;
import com.telralix.nexus.oauth2.persist.entity.OAuth2User;
import com.telralix.nexus.oauth2.persist.internal.OAuth2ConfigurationStore;
import com.telralix.nexus.oauth2.persist.internal.OAuth2UserStore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.sonatype.goodies.common.Loggers;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.common.Description;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserStatus;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Qualifier("OAuth2Realm")
@Singleton
@Description("OAuth2 Realm")
@ConditionalOnProperty(name = "nexus.security.oauth2.enabled", havingValue = "true")
public class OAuth2Realm extends AuthorizingRealm {

  protected static final String ROLE_DELIMITER = ", ";

  private final Logger log = Loggers.getLogger(this.getClass());

  private final LicenseFeatureVerifier licenseVerifier;

  private final OAuth2Feature OAuth2Feature;

  private final OAuth2ConfigurationStore oAuth2ConfigurationStore;

  private final OAuth2UserStore oAuth2UserStore;

  @Inject
  public OAuth2Realm(
      final LicenseFeatureVerifier licenseVerifier,
      final OAuth2Feature oauth2Feature,
      final OAuth2ConfigurationStore oAuth2ConfigurationStore,
      final OAuth2UserStore oAuth2UserStore,
      final JwtCredentialsMatcher jwtCredentialsMatcher)
  {
    this.licenseVerifier = Preconditions.checkNotNull(licenseVerifier);
    this.OAuth2Feature = Preconditions.checkNotNull(oauth2Feature);
    this.oAuth2ConfigurationStore = Preconditions.checkNotNull(oAuth2ConfigurationStore);
    this.oAuth2UserStore = Preconditions.checkNotNull(oAuth2UserStore);
    // Makes Shiro's supports() accept only ShiroJsonWebToken, so doGetAuthenticationInfo can cast
    // without checking again.
    setAuthenticationTokenClass(ShiroJsonWebToken.class);
    // Shiro applies this matcher to the info returned by doGetAuthenticationInfo, after that
    // method has already created or updated the user record.
    setCredentialsMatcher(Preconditions.checkNotNull(jwtCredentialsMatcher));
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token)
      throws AuthenticationException
  {
    try {
      // Returning null tells Shiro this realm has no account for the token.
      if (!supports(token)) {
        return null;
      }

      // Throws LicensingException when the license lacks the OAuth2 feature; that case is logged
      // below and treated as no account. An AuthenticationException from a missing username claim
      // is not caught here and reaches the caller.
      licenseVerifier.verifyLicenseAndFeature(OAuth2Feature);

      ShiroJsonWebToken jwtToken = (ShiroJsonWebToken) token;
      // The principal is the synchronized user's id, and the raw token is kept as the credentials
      // so the JWT matcher can check it.
      return new SimpleAuthenticationInfo(
          syncronizeUser(jwtToken).getUserId(),
          token.getCredentials(),
          getName());
    }
    catch (LicensingException e) {
      log.error("Unable to login \"{}\" due to license limitation", token.getPrincipal());
      return null;
    }
  }

  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) {

    if (Objects.isNull(principals)) {
      throw new AuthorizationException("Cannot authorize with no principals.");
    }

    // Only principals recorded by this realm are answered; for any other realm null is returned,
    // leaving authorization to that realm.
    if (principals.getRealmNames().contains(getName())) {
      String userId = principals.getPrimaryPrincipal().toString();
      OAuth2User user = oAuth2UserStore.getUser(userId);
      if (Objects.isNull(user)) {
        throw new AuthorizationException(String.format("User: %s could not be authorized.", userId));
      }
      // Roles come from the stored user, so they reflect the groups claim at the most recent
      // login, not the current token.
      return new SimpleAuthorizationInfo(new HashSet<>(user.getRoles()));

    } else {
      return null;
    }
  }

  private User syncronizeUser(final ShiroJsonWebToken token) {
    // Configuration is loaded on every login; when none is stored, the default claim names are
    // used and this code does not save them.
    OAuth2Configuration config = oAuth2ConfigurationStore.load()
        .orElseGet(this::getDefaultConfiguration);

    String username = token.getClaimValue(config.getUsernameClaim());

    if (username == null) {
      log.error("Failed to retrieve username claim '{}' from token", config.getUsernameClaim());
      throw new AuthenticationException("Failed to retrieve username claim from token");
    }

    // Users are matched by the username claim value, which populateOAuth2UserDetailsFromToken also
    // writes as the id.
    OAuth2User oAuth2User = oAuth2UserStore.getUser(username);

    if (oAuth2User == null) {
      log.trace("User '{}' not found, creating new user", username);

      return addUser(config, token);
    } else {
      log.trace("Updating existing OAuth2 user: {}", username);

      // Every token field, roles included, overwrites the stored value, so a group removed at the
      // identity provider disappears here on the next login; status is left as stored.
      populateOAuth2UserDetailsFromToken(config, oAuth2User, token);
      try {
        oAuth2UserStore.update(oAuth2User);
        return oAuth2User.toUser();
      }
      catch (Exception e) {
        log.error("Failed to update user {}", oAuth2User, e);
        // Rethrown after logging, so a failed store write fails the whole login.
        throw e;
      }
    }
  }

  private User addUser(final OAuth2Configuration config, final ShiroJsonWebToken token) {
    OAuth2User oAuth2User = oAuth2UserStore.newEntity();
    populateOAuth2UserDetailsFromToken(config, oAuth2User, token);
    // Status is set to active only on first creation; updates never touch it.
    oAuth2User.setStatus(UserStatus.active.name());

    try {
      oAuth2UserStore.create(oAuth2User);
      return oAuth2User.toUser();
    }

    catch (Exception e) {
      log.error("Failed to create user {}", oAuth2User, e);
      throw e;
    }
  }

  private void populateOAuth2UserDetailsFromToken(
      final OAuth2Configuration oAuth2Configuration,
      final OAuth2User oAuth2User,
      final ShiroJsonWebToken token)
  {
    String id = token.getClaimValue(oAuth2Configuration.getUsernameClaim());

    String firstName = token.getClaimValue(oAuth2Configuration.getFirstNameClaim());

    String lastName = token.getClaimValue(oAuth2Configuration.getLastNameClaim());

    String email = token.getClaimValue(oAuth2Configuration.getEmailClaim());

    // The groups claim list becomes a set, so duplicates collapse: [dev, ops, dev] becomes {dev,
    // ops}, with no guaranteed order.
    Set<String> roles = new HashSet<>(token.getClaimValueAsList(oAuth2Configuration.getGroupsClaim()));

    // A missing username claim is only logged here and the null id is still written;
    // syncronizeUser has already rejected that case before calling.
    if (id == null) {
      log.error("Failed to retrieve username claim. firstName:{} lastName:{} email:{}", firstName, lastName, email);
    }

    log.trace("Received data from token: id:{} firstName:{} lastName:{} email:{}, roles: [{}]", id, firstName, lastName, email,
        String.join(ROLE_DELIMITER, roles));

    oAuth2User.setId(id);
    oAuth2User.setFirstName(firstName);
    oAuth2User.setLastName(lastName);
    oAuth2User.setEmail(email);
    oAuth2User.setRoles(roles);
  }

  @Override
  public String getName() {
    return "OAuth2Realm";
  }

  /**
   * Standard OIDC claim names for username, names and email, plus a groups claim for roles; used
   * whenever the store holds no configuration.
   */
  public final OAuth2Configuration getDefaultConfiguration() {
    OAuth2Configuration configuration = oAuth2ConfigurationStore.newEntity();
    configuration.setUsernameClaim("preferred_username");
    configuration.setFirstNameClaim("given_name");
    configuration.setLastNameClaim("family_name");
    configuration.setEmailClaim("email");
    configuration.setGroupsClaim("groups");
    return configuration;
  }
}
