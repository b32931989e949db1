/*
 * Registers three Shiro filter chains that bind OIDC paths to named filters: login, IdP callback
 * and session logout. Spring creates them only when the edition is pro or cloud and
 * nexus.security.oauth2.enabled is exactly "true".
 */
package com.telralix.nexus.oauth2;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.security.FilterChain;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Sets up filter chains for OAuth2 authentication
 */
@ConditionalOnEdition(pro = true, cloud = true)
@ConditionalOnProperty(value = "nexus.security.oauth2.enabled", havingValue = "true")
@Configuration
public class OAuth2Configuration {
    @Bean
    public FilterChain oauthLoginFilterChain() {
        // Filters run in array order, so nx-jwt runs before nx-oidc-auth starts the login.
        return new FilterChain("/oidc/login", new String[]{"nx-jwt", "nx-oidc-auth"});
    }

    @Bean
    public FilterChain oauthCallbackFilterChain() {
        return new FilterChain("/oidc/callback", new String[]{"nx-oidc-callback"});
    }

    @Bean
    public FilterChain oauthLogoutFilterChain() {
        return new FilterChain("/service/rapture/session", new String[]{"nx-oidc-logout"});
    }
}
