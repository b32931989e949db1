/*
 * Authenticates Shiro logins against stored user tokens, taking the submitted user name as a token
 * name code and the password as its pass code. When the feature is enabled, the pair is looked up
 * in the token service. A match whose owner is active yields authentication info carrying the
 * owner's principals and the record's pass code, which the char-array matcher then compares with
 * the submitted credentials. Content-restricted tokens go through the same lookup only while
 * content protection is on. A record whose owner can no longer be found is deleted during lookup.
 */
package com.telralix.nexus.usertoken.plugin.realm;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.UserTokenService;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.Description;
import org.sonatype.nexus.security.UserPrincipalsHelper;
import org.sonatype.nexus.security.filter.authc.NexusContentRestrictedToken;
import org.sonatype.nexus.security.user.UserNotFoundException;
import org.sonatype.nexus.security.user.UserStatus;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnEdition(pro = true, cloud = true)
@Named(UserTokenRealm.ID)
@Singleton
@Description("User Token Realm")
public class UserTokenRealm
    extends AuthenticatingRealm
{
  private static final Logger log = LoggerFactory.getLogger(UserTokenRealm.class);

  public static final String ID = "User-Token-Realm";
  
  private final UserTokenService userTokens;
  
  private final UserPrincipalsHelper principalsHelper;

  @Inject
  public UserTokenRealm(final UserTokenService userTokens,
                        final UserPrincipalsHelper principalsHelper)
  {
    this.userTokens = Preconditions.checkNotNull(userTokens);
    this.principalsHelper = Preconditions.checkNotNull(principalsHelper);
    // The realm registers under the same ID that is used for its @Named binding.
    setName(ID);

    // Credentials are compared as plain char arrays
    setCredentialsMatcher(new CredentialsMatcher()
    {
      @Override
      public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
        log.debug("Checking for match: token={}, info={}", token, info);
        // Both credentials are cast to char[], so a token or info holding another credential type
        // would fail with ClassCastException.
        char[] have = (char[]) token.getCredentials();
        char[] want = (char[]) info.getCredentials();
        boolean result = Arrays.equals(have, want);
        log.debug("Match: {}", result);
        return result;
      }
    });
  }

  @Override
  public boolean supports(final AuthenticationToken token) {
    // Only these three token types reach doGetAuthenticationInfo, so principalOf's final Error
    // branch is hit only if supports and principalOf fall out of step.
    return token instanceof UserToken || token instanceof UsernamePasswordToken
        || token instanceof NexusContentRestrictedToken;
  }

  private String principalOf(final AuthenticationToken token) {
    if (token instanceof UserToken) {
      return ((UserToken)token).getNameCode();
    }
    else if (token instanceof UsernamePasswordToken) {
      return ((UsernamePasswordToken)token).getUsername();
    }
    else if (token instanceof NexusContentRestrictedToken) {
      return ((NexusContentRestrictedToken)token).getUsername();
    }
    else {
      throw new Error();
    }
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) throws AuthenticationException {
    // no-op if feature not enabled
    if (!userTokens.isEnabled()) {
      log.trace("Skipping; feature is not enabled");
      // Returning null means this realm found no account, so with the feature off no token
      // authenticates here.
      return null;
    }

    log.trace("Attempting user-token authentication w/token: {}", token);

    if (token instanceof NexusContentRestrictedToken) {
      return handle((NexusContentRestrictedToken) token);
    }
    else {
      return handle(token);
    }
  }

  private AuthenticationInfo handle(final AuthenticationToken token) {
    String principal = principalOf(token);
    log.debug("Looking up record for: {}", principal);
    // The principal becomes the name code of a lookup key paired with the submitted password; when
    // no record matches, the method returns null.
    UserTokenRecord record = userTokens.getByUserToken(new UserToken(principal, (char[]) token.getCredentials()));
    if (record != null) {
      try {
        // A token whose owner is not active, such as a disabled user, authenticates nothing even
        // though the pair matched.
        if (!UserStatus.active.equals(principalsHelper.getUserStatus(record.getPrincipals()))) {
          return null;
        }
        AuthenticationInfo authInfo =
            new SimpleAuthenticationInfo(record.getPrincipals(), record.getPassCode());
        log.debug("Auth-info: {}", authInfo);
        return authInfo;
      }
      catch (UserNotFoundException e) {
        // if our target principals are no longer valid, then nuke the token
        log.debug("Removing stale user-token, target principals are no longer valid");
        userTokens.remove(record.getPrincipals());
      }
    }
    return null;
  }

  private AuthenticationInfo handle(final NexusContentRestrictedToken token) {
    if (!userTokens.isProtectContent()) {
      log.trace("Skipping; content protection is not enabled");
      return null;
    }

    // The cast selects the general handle overload; without it this call would recurse into
    // itself.
    return handle((AuthenticationToken) token);
  }
}
