package com.telralix.nexus.saml.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.bootstrap.entrypoint.saml.SamlFeature;
import com.telralix.nexus.saml.internal.authentication.SamlAuthenticationToken;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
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
import org.sonatype.nexus.security.role.RoleIdentifier;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.stereotype.Component;

/**
 * SAML Authentication Realm.
 * <p>
 * Handles authentication, authorization, and auto-creation of users that are returned by the SSO identity provider.
 * The actual logic for these processes are handled by other classes.
 *
 * @see SamlAuthenticationToken to see creating an authentication token.
 */
@Component
@ConditionalOnEdition(pro = true)
@Qualifier("SamlRealm")
@Singleton
@Description("SAML Realm")
public class SamlRealm
    extends AuthorizingRealm
{
  private final Logger log = Loggers.getLogger(getClass());

  private final SamlUserManager userManager;

  private final SamlConfigurationManager configurationManager;

  private final LicenseFeatureVerifier licenseVerifier;

  private final SamlFeature samlFeature;

  private final SamlPrincipalUtil samlPrincipalUtil;

  @Inject
  public SamlRealm(final SamlUserManager userManager,
                   final SamlConfigurationManager configurationManager,
                   final LicenseFeatureVerifier licenseVerifier,
                   final SamlFeature samlFeature,
                   final SamlPrincipalUtil samlPrincipalUtil) {
    this.userManager = Preconditions.checkNotNull(userManager);
    this.configurationManager = Preconditions.checkNotNull(configurationManager);
    this.licenseVerifier = Preconditions.checkNotNull(licenseVerifier);
    this.samlFeature = Preconditions.checkNotNull(samlFeature);
    this.samlPrincipalUtil = Preconditions.checkNotNull(samlPrincipalUtil);
    setName("SamlRealm");
    // Credentials are never compared. The info returned below carries null credentials, so this
    // realm can only accept the SAML principal carried by the token.
    setCredentialsMatcher(new AllowAllCredentialsMatcher());
    // With this token class, supports(token) is true only for SamlAuthenticationToken, which makes
    // the cast in doGetAuthenticationInfo valid.
    setAuthenticationTokenClass(SamlAuthenticationToken.class);
  }

  @Nullable
  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token)
      throws AuthenticationException
  {
    if (supports(token)) {
      // The user is looked up or created, and its roles are synced, before the licence check. A
      // licence failure therefore still leaves the stored user updated.
      SamlUserPrincipal userPrincipal = getSamlUserPrincipal((SamlAuthenticationToken) token);
      try {
        licenseVerifier.verifyLicenseAndFeature(samlFeature);
      }
      catch (LicensingException e) {
        log.error("Unable to login \"{}\" due to license limitation", userPrincipal);
        // Returning null instead of throwing makes this realm yield no account for the token.
        return null;
      }

      // The principal is the plain username string. doGetAuthorizationInfo reads it back through
      // getPrimaryPrincipal().toString() as the user ID.
      return new SimpleAuthenticationInfo(userPrincipal.getUsername(), null, getName());
    }
    return null;
  }

  @Nullable
  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) throws AuthorizationException {
    if (Objects.isNull(principals)) {
      throw new AuthorizationException("Cannot authorize with no principals.");
    }

    // Only principals authenticated by this realm are handled. For any other realm, null leaves
    // authorization to that realm.
    if (principals.getRealmNames().contains(getName())) {
      String userId = principals.getPrimaryPrincipal().toString();
      try {
        User user = userManager.getUser(userId);
        // Roles are read from the user store at this point, not from the membership captured at
        // login.
        return new SimpleAuthorizationInfo(user.getRoles()
            .stream()
            .map(RoleIdentifier::getRoleId)
            .collect(Collectors.toSet()));
      }
      catch (UserNotFoundException e) {
        // The user logged in through this realm but no longer exists in the store, for example
        // because it was deleted since.
        throw new AuthorizationException(String.format("User: %s could not be authorized.", userId), e);
      }
    }

    return null;
  }

  /**
   * Gets or creates a resolved {@link SamlUserPrincipal} from a SAML assertion.
   */
  private SamlUserPrincipal getSamlUserPrincipal(final SamlAuthenticationToken token) {
    // get or add the saml user from the user store
    Saml2AuthenticatedPrincipal principal = token.getSamlPrincipal();
    User user = requireUser(principal);
    log.debug("Authenticated SAML principal {} with attributes {}", principal.getName(), principal.getAttributes());

    // get user's roles
    Set<String> roles = user.getRoles().stream().map(RoleIdentifier::getRoleId).collect(Collectors.toSet());
    // The principal's roles come from the stored user, so they include the roles just merged by
    // requireUser.
    return new SamlUserPrincipal(user.getUserId(), toDisplayName(user), roles);
  }

  /**
   * Requires a SAML user to exist. If the user does not exist, it is added.
   */
  private User requireUser(final Saml2AuthenticatedPrincipal principal) throws AuthenticationException {
    String username = requireUserName(principal);
    try {
      User user = userManager.getUser(username);
      // Group values from the assertion become roles with source "SAML". This must match
      // SamlUserManager.getSource().
      Set<RoleIdentifier> samlRoles = samlPrincipalUtil
              .extractGroups(principal, configurationManager.loadConfiguration().getMapping())
              .stream()
              .map(roleId -> new RoleIdentifier("SAML", roleId))
              .collect(Collectors.toSet());

      // Existing roles may be null, which the check below guards against.
      Set<RoleIdentifier> existingRoles = user.getRoles();

      // Create a new set to hold the merged roles
      Set<RoleIdentifier> mergedRoles = new HashSet<>(samlRoles);

      // Add roles from the "SAML" source of existingRoles
      if (Objects.nonNull(existingRoles)) {
        // Only existing roles from the "SAML" source are kept. Roles from any other source are
        // dropped from the stored user. Example: existing {SAML:a, other:b} plus assertion groups
        // {c} gives {SAML:a, SAML:c}.
        existingRoles.stream()
                .filter(role -> "SAML".equals(role.getSource()))
                .forEach(mergedRoles::add);
      }

      user.setRoles(mergedRoles);

      // Existing user: attributes are re-mapped from this assertion and the merged roles are
      // stored.
      return userManager.updateUser(principal, user);
    }
    catch (UserNotFoundException e) {
      // First login: the user is created from the assertion with roles taken from its groups.
      return userManager.addUser(principal);
    }
  }

  /**
   * Requires a username from a SAML assertion. It tries to get the username from a mapped {@code username}
   * attribute. If not it will fall back to get the username from the SAML {@code NameID}.
   *
   * @param principal from a SAML assertion.
   * @return the username for the SAML principal.
   * @throws AuthenticationException if the username cannot be found.
   */
  private String requireUserName(final Saml2AuthenticatedPrincipal principal) throws AuthenticationException {
    String userName = samlPrincipalUtil
        .getUserName(principal, configurationManager.loadConfiguration().getMapping());
    // Blank or null names are rejected, so a user is never stored under an empty ID.
    if (StringUtils.isNotBlank(userName)) {
      return userName;
    }
    String error =
        String.format("A username is required either from a %s attribute or a SAML NameID.", "username");
    log.error(error);
    throw new AuthenticationException(error);
  }

  private String toDisplayName(final User user) {
    // A null first or last name is formatted as the text "null".
    return String.format("%s %s", user.getFirstName(), user.getLastName());
  }
}
