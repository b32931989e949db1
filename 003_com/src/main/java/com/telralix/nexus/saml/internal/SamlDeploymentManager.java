/*
 * Keeps the active SAML relying-party registration, the configured signing and decryption
 * certificates and the attribute friendly-name map, and serves them to the rest of the SAML code.
 * doStart loads the stored configuration once; updateFromConfiguration replaces all four values,
 * or clears them all on null, while doStop and clearSamlDeployment clear only the registration.
 * Metadata generation and the request-time resolve both read the current registration field on
 * each call, so a reload takes effect without rebuilding anything. A null registration means SAML
 * is disabled: getMetadata returns empty and resolve returns null.
 */
package com.telralix.nexus.saml.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.internal.authentication.NexusSamlRequestMatcher;
import com.telralix.nexus.saml.internal.jakartabridge.HttpServletRequestWrapper;
import com.telralix.nexus.saml.internal.metadata.SamlMetadataTool;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;

import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.ssl.CertificateUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml2.provider.service.metadata.OpenSaml4MetadataResolver;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationPlaceholderResolvers;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.metadata.RequestMatcherMetadataResponseResolver;
import org.springframework.stereotype.Component;

/**
 * This component holds the SAML configuration and can be reloaded using the {@link #updateFromConfiguration(SamlConfiguration)}
 * method. It can also separately provide the SAML deployment object, i.e. RelyingPartyRegistration in Spring parlance.
 *
 */
@ConditionalOnEdition(pro = true)
@Component
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
public class SamlDeploymentManager extends LifecycleSupport implements RelyingPartyRegistrationResolver {
  /**
   * Held as a Provider and first obtained in doStart, so the configuration manager is not resolved
   * at construction time.
   */
  private final Provider<SamlConfigurationManager> samlConfigurationManager;
  /**
   * Produces service-provider metadata for requests that NexusSamlRequestMatcher accepts.
   */
  private final RequestMatcherMetadataResponseResolver resolver;
  private final SamlMetadataTool samlMetadataTool;
  private final OpenSaml4MetadataResolver samlMetadataResolver;

  /**
   * Null whenever no configuration is loaded; SamlPrincipalUtil then skips friendly-name lookups.
   */
  private Map<String, String> friendlyNameMapping;

  public enum SamlCertificateType {
    SIGNING,
    DECRYPTION
  }

  /**
   * The SAML deployment configuration class from the OpenSAML/Spring stack.
   */
  private RelyingPartyRegistration samlDeployment;
  /**
   * Kept apart from samlDeployment, so clearing the registration still leaves the certificates
   * available to getPublicCertificateInPemFormat.
   */
  private X509Certificate certificateDecryption;
  private X509Certificate certificateSigning;

  @Autowired
  public SamlDeploymentManager(
      final Provider<SamlConfigurationManager> samlConfigurationManager,
      final SamlMetadataTool samlMetadataTool,
      final OpenSaml4MetadataResolver samlMetadataResolver
  ) {
    this.samlConfigurationManager = Preconditions.checkNotNull(samlConfigurationManager);
    this.samlMetadataTool = Preconditions.checkNotNull(samlMetadataTool);
    this.samlMetadataResolver = Preconditions.checkNotNull(samlMetadataResolver);
    // The lambda ignores the request and reads the field on every call, so metadata always
    // reflects the latest loaded registration, or gets null after it is cleared.
    this.resolver = new RequestMatcherMetadataResponseResolver(__ -> this.samlDeployment, samlMetadataResolver);
    this.resolver.setRequestMatcher(new NexusSamlRequestMatcher());
  }

  @Override
  protected void doStart() {
    try {
      // If the stored configuration is invalid, the casts or validateAndParse throw here and
      // samlDeployment keeps its earlier value, which is null at first start.
      updateFromConfiguration(samlConfigurationManager.get().loadConfiguration());
    } catch (Exception e) {
      // do not let things fail so that an admin can fix the configuration
      log.error("The SAML configuration is invalid and needs to be fixed by a system administrator", e);
    }
  }

  @Override
  protected void doStop() {
    // Only the registration is cleared; certificates and the friendly-name map keep their values
    // until the next update.
    samlDeployment = null;
  }

  /**
   * Reloads the deployment manager state from the given configuration.
   */
  public void updateFromConfiguration(@Nullable final SamlConfiguration samlConfiguration) {
    // A null configuration turns SAML off by clearing every field.
    if (samlConfiguration == null) {
      certificateDecryption = null;
      certificateSigning = null;
      samlDeployment = null;
      friendlyNameMapping = null;
    } else {
      // The casts throw ClassCastException if a stored certificate is not X.509.
      certificateDecryption = (X509Certificate) samlConfiguration.getCertificateDecryption();
      certificateSigning = (X509Certificate) samlConfiguration.getCertificateSigning();
      // Runs after the certificates are read; if parsing throws, nothing below runs and the
      // metadata customizer from the previous load stays in place.
      samlDeployment = samlMetadataTool.validateAndParse(samlConfiguration);
      friendlyNameMapping = samlMetadataTool.extractFriendlyNames(samlConfiguration);
      log.debug("Loaded friendly name mapping: {}", friendlyNameMapping);

      // Signature checks default to whether the IdP metadata supplies any verification credential.
      // Example: with both flags unset and one credential, both become true; with no credential,
      // both become false; an explicit false stays false even with credentials.
      boolean hasKey = !samlDeployment.getAssertingPartyMetadata().getVerificationX509Credentials().isEmpty();
      boolean validateResponseSignature = Optional.ofNullable(samlConfiguration.getValidateResponseSignature())
                                                  .orElse(hasKey);
      boolean validateAssertionSignature = Optional.ofNullable(samlConfiguration.getValidateAssertionSignature())
                                                   .orElse(hasKey);

      log.debug("validateResponseSignature: {}, validateAssertionSignature: {}", validateResponseSignature, validateAssertionSignature);

      // Customize the SPSSODescriptor in the metadata output so IdPs can provide an appropriate assertion
      samlMetadataResolver.setEntityDescriptorCustomizer(params -> {
        SPSSODescriptor spssoDescriptor = params.getEntityDescriptor().getSPSSODescriptor(SAMLConstants.SAML20P_NS);

        spssoDescriptor.setWantAssertionsSigned(validateAssertionSignature);
        spssoDescriptor.setAuthnRequestsSigned(validateResponseSignature);
      });
    }

    // Logged on every call, including the clearing path.
    log.info("SAML integration {}", samlDeployment != null ? "enabled" : "disabled");
  }

  @Nullable
  public RelyingPartyRegistration getSamlDeployment() {
    return samlDeployment;
  }

  @Nullable
  public Map<String, String> getFriendlyNameMapping() {
    return friendlyNameMapping;
  }

  /**
   * Clear the SAML relying party registration.
   */
  public void clearSamlDeployment() {
    // Leaves the certificates and the friendly-name map in place.
    this.samlDeployment = null;
  }

  public Optional<String> getMetadata(final HttpServletRequest request) {
    if (samlDeployment == null) {
      log.trace("No configured SAML deployment");
      return Optional.empty();
    }

    log.debug("Generating metadata for {}", request);
    // The javax request is wrapped as the jakarta type that the Spring resolver expects.
    return Optional.of(resolver.resolve(new HttpServletRequestWrapper(request)).getMetadata());
  }

  /**
   * Returns the certificate of the given type that was configured in the SAML settings.
   *
   * @param type specifies which certificate to return (signing or decryption)
   * @return the certificate in PEM format
   */
  public Optional<String> getPublicCertificateInPemFormat(final SamlCertificateType type) {
    // Any other value, null included, selects the signing certificate; an unset certificate gives
    // an empty Optional.
    if (type == SamlCertificateType.DECRYPTION) {
      // return the formatted certificate if it is present
      return Optional.ofNullable(this.certificateDecryption)
          .map(SamlDeploymentManager::serializeCertificateInPEM);
    }
    return Optional.ofNullable(this.certificateSigning)
        .map(SamlDeploymentManager::serializeCertificateInPEM);
  }

  /**
   * Wraps the checked IOException in UncheckedIOException so the method can be used inside
   * Optional.map.
   */
  private static String serializeCertificateInPEM(final X509Certificate certificate) {
    try {
      return CertificateUtil.serializeCertificateInPEM(certificate);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public RelyingPartyRegistration resolve(
      final jakarta.servlet.http.HttpServletRequest request,
      final String relyingPartyRegistrationId)
  {
    // The registration id is ignored: every id resolves to the single stored registration, or to
    // null while SAML is disabled.
    if (samlDeployment == null) {
      return null;
    }
    // Resolves Spring URI placeholders such as {baseUrl} in the entity id and the three service
    // locations against this request; mutate builds a copy, so the stored registration stays
    // unchanged for later requests.
    RelyingPartyRegistrationPlaceholderResolvers.UriResolver uriResolver =
        RelyingPartyRegistrationPlaceholderResolvers.uriResolver(request, samlDeployment);
    return samlDeployment.mutate()
        .entityId(uriResolver.resolve(samlDeployment.getEntityId()))
        .assertionConsumerServiceLocation(uriResolver.resolve(samlDeployment.getAssertionConsumerServiceLocation()))
        .singleLogoutServiceLocation(uriResolver.resolve(samlDeployment.getSingleLogoutServiceLocation()))
        .singleLogoutServiceResponseLocation(uriResolver.resolve(samlDeployment.getSingleLogoutServiceResponseLocation()))
        .build();
  }

}
