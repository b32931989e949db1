/*
 * Asks the identity provider to end its session when an OAuth2-authenticated user logs out through
 * the UI session endpoint. Only DELETE requests from a subject holding a principal from
 * OAuth2Realm trigger oidcApiClient.logout. Every request, including non-HTTP ones, then continues
 * down the chain.
 */
package com.telralix.nexus.oauth2.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.oauth2.api.OidcApiClient;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@WebFilter(filterName = OidcLogoutFilter.NAME)
@Singleton
@Component
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(name = "nexus.security.oauth2.enabled", havingValue = "true")
public class OidcLogoutFilter
    implements Filter
{
  public static final String LOGOUT_MOUNT_POINT = "/service/rapture/session";

  public static final String NAME = "nx-oidc-logout";

  private final OAuth2ApiContextProvider requestContextProvider;

  private final OidcApiClient oidcApiClient;

  @Inject
  public OidcLogoutFilter(final OAuth2ApiContextProvider requestContextProvider, final OidcApiClient oidcApiClient) {
    this.requestContextProvider = requestContextProvider;
    this.oidcApiClient = oidcApiClient;
  }

  @Override
  public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
      throws IOException, ServletException
  {
    // The check runs before chain.doFilter, while the subject still holds its principals; the
    // method comparison is case-sensitive.
    if (request instanceof HttpServletRequest httpRequest && (httpRequest.getMethod().equals("DELETE") && isOidcUser())) {
      oidcApiClient.logout(requestContextProvider.getContext());
    }
    chain.doFilter(request, response);
  }

  private boolean isOidcUser() {
    PrincipalCollection principals = SecurityUtils.getSubject().getPrincipals();
    // Anonymous subjects have null principals, and principals from other realms give an empty
    // collection, so neither counts as an OIDC user.
    if (principals != null && !principals.fromRealm("OAuth2Realm").isEmpty()) {
      return true;
    }
    return false;
  }
}
