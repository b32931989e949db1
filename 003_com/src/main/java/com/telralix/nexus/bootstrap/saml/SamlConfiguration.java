/*
 * Builds the SAML web wiring for the pro edition only: filter chains mounted at /saml and the
 * Spring Security SAML 2 components that create authentication requests, verify responses and
 * publish metadata. The request resolver and the token converter both take their relying-party
 * registrations from the shared SamlDeploymentManager, so both see the same SAML setup. The
 * converter also reads back, through the request repository, the authentication request stored
 * when the login started. Which filter chains exist depends on two properties checked when the
 * context starts.
 */
package com.telralix.nexus.bootstrap.saml;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.internal.SamlDeploymentManager;
import com.telralix.nexus.saml.internal.authentication.NexusSaml2AuthenticationRequestRepository;
import com.telralix.nexus.saml.internal.authentication.NexusSamlRequestMatcher;

import org.sonatype.nexus.security.FilterChain;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider;
import org.springframework.security.saml2.provider.service.metadata.OpenSaml4MetadataResolver;
import org.springframework.security.saml2.provider.service.web.Saml2AuthenticationTokenConverter;
import org.springframework.security.saml2.provider.service.web.authentication.OpenSaml4AuthenticationRequestResolver;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2AuthenticationRequestResolver;

@Configuration
@ConditionalOnEdition(pro = true)
public class SamlConfiguration
{
  public static final String MOUNT_POINT = "/saml";

  /**
   * Registered unless nexus.session.enabled is set to a value other than "true". Because of
   * matchIfMissing, a missing property counts as enabled.
   */
  @ConditionalOnProperty(value = "nexus.session.enabled", havingValue = "true", matchIfMissing = true)
  @Bean
  public FilterChain samlFilterChain() {
    return new FilterChain(MOUNT_POINT, "nx-saml-auth");
  }

  /**
   * Registered only when nexus.jwt.enabled is exactly "true". It lists nx-jwt ahead of
   * nx-saml-auth. If both properties are true, both chains are declared for the same mount point.
   */
  @ConditionalOnProperty(value="nexus.jwt.enabled", havingValue = "true")  
  @Bean
  public FilterChain samlFilterChain_jwt() {
    return new FilterChain(MOUNT_POINT, "nx-jwt", "nx-saml-auth");
  }

  @Bean
  public Saml2AuthenticationRequestResolver samlAuthenticationRequestResolver(SamlDeploymentManager samlDeploymentManager) {
    // The deployment manager supplies the relying-party registration that is used to build each
    // outgoing authentication request.
    OpenSaml4AuthenticationRequestResolver authReqResolver = new OpenSaml4AuthenticationRequestResolver(samlDeploymentManager);
    // Replaces the library's default path matching, so NexusSamlRequestMatcher alone decides which
    // requests start a SAML login.
    authReqResolver.setRequestMatcher(new NexusSamlRequestMatcher());
    return authReqResolver;
  }

  @Bean
  public OpenSaml4AuthenticationProvider samlAuthenticationProvider() {
    return new OpenSaml4AuthenticationProvider();
  }

  @Bean
  public OpenSaml4MetadataResolver samlMetadataResolver() {
    OpenSaml4MetadataResolver samlMetadataResolver = new OpenSaml4MetadataResolver();
    // Makes the generated service-provider metadata XML indented rather than written on a single
    // line.
    samlMetadataResolver.setUsePrettyPrint(true);
    return samlMetadataResolver;
  }

  @Bean
  public Saml2AuthenticationTokenConverter samlAuthenticationTokenConverter(
      NexusSaml2AuthenticationRequestRepository requestRepository,
      SamlDeploymentManager samlDeploymentManager)
  {
    Saml2AuthenticationTokenConverter saml2AuthenticationTokenConverter = new Saml2AuthenticationTokenConverter(
        samlDeploymentManager);
    // Without the repository, the converter cannot find the request saved at login start, so it
    // cannot match the incoming response to that request.
    saml2AuthenticationTokenConverter.setAuthenticationRequestRepository(requestRepository);
    return saml2AuthenticationTokenConverter;
  }
  
}
