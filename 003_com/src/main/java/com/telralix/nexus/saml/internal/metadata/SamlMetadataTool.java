/*
 * Turns the identity-provider metadata XML held in a SAML configuration into one Spring Security
 * relying-party registration and checks that it can be used. validateAndParse runs parse first;
 * parse reads every entity descriptor in the metadata and gives each builder the same local entity
 * id, endpoints, bindings and name-id format. When a decryption certificate is configured, parse
 * also adds decryption and signing credentials. validate then requires exactly one registration
 * and checks its binding and signature-key rules, reporting failures as ValidationErrorsException.
 * extractFriendlyNames works on the same configuration independently.
 */
package com.telralix.nexus.saml.internal.metadata;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.validation.Valid;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.ValidationErrorXO;
import org.sonatype.nexus.rest.ValidationErrorsException;
import org.springframework.security.saml2.Saml2Exception;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.MetadataBridge;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;
import org.springframework.security.saml2.provider.service.registration.Saml2MessageBinding;
import org.springframework.stereotype.Component;

/**
 * Utility API for parsing and extracting data from SAML configurations.
 */
@Component
@ConditionalOnEdition(pro = true)
public class SamlMetadataTool
    extends ComponentSupport
{
  public SamlMetadataTool() {
  }

  /**
   * Validate and parse some given configuration.
   * 
   * This method is part of the public API for this object.
   */
  public RelyingPartyRegistration validateAndParse(@Valid final SamlConfiguration samlConfiguration) {
    // parse already throws on metadata that cannot be read, so validate only ever sees a parsed
    // collection, possibly empty or with several entries.
    Collection<RelyingPartyRegistration> relyingParties = parse(samlConfiguration);

    return validate(samlConfiguration, relyingParties);
  }

  /**
   * Extract the mapping of friendly names from some given configuration.
   *
   * This method is part of the public API for this object.
   */
  public Map<String, String> extractFriendlyNames(final SamlConfiguration samlConfiguration) {
    // Map.copyOf returns an unmodifiable snapshot and throws NullPointerException if the extracted
    // map holds a null key or value.
    return Map.copyOf(MetadataBridge.extractFriendlyNames(samlConfiguration));
  }

  @VisibleForTesting
  Collection<RelyingPartyRegistration> parse(final SamlConfiguration samlConfiguration) {

    // These casts throw ClassCastException for a non-X.509 certificate; a null certificate casts
    // to null and skips the credential branch below.
    X509Certificate certificateDecryption = (X509Certificate) samlConfiguration.getCertificateDecryption();
    X509Certificate certificateSigning = (X509Certificate) samlConfiguration.getCertificateSigning();

    // A no-op default lets the stream pipeline always apply a mutator, whether or not credentials
    // are configured.
    Consumer<RelyingPartyRegistration.Builder> mutator = b -> {
      // default to a passthrough mutator that does nothing
    };

    // Only the decryption certificate is tested, yet this branch also dereferences
    // getSigningKeyPair(), so a configuration with a decryption certificate is expected to carry a
    // signing key pair as well.
    if (certificateDecryption != null) {
      Saml2X509Credential decryption = Saml2X509Credential.decryption(
          samlConfiguration.getDecryptionKey(),
          certificateDecryption);
      Saml2X509Credential signing = Saml2X509Credential.signing(
          samlConfiguration.getSigningKeyPair().getPrivate(),
          certificateSigning);
      mutator = (final RelyingPartyRegistration.Builder registration) ->
        registration.decryptionX509Credentials(c -> c.add(decryption))
        .signingX509Credentials(c -> c.add(signing));
    }
    return parse(samlConfiguration.getIdpMetadata(), mutator);
  }

  private Collection<RelyingPartyRegistration> parse(final String metadata,
                                                     final Consumer<RelyingPartyRegistration.Builder> mutator) {
    // Every descriptor gets identical local settings; the {baseUrl} placeholders are templates
    // that Spring Security resolves per request. peek runs the credential mutator before build,
    // because a built registration can no longer be changed.
    return parse(metadata)
        .map(registration ->
            registration.entityId("{baseUrl}/service/rest/v1/security/saml/metadata")
                .assertionConsumerServiceBinding(Saml2MessageBinding.POST)
                .assertionConsumerServiceLocation("{baseUrl}/saml")
                .singleLogoutServiceBinding(Saml2MessageBinding.POST)
                .singleLogoutServiceLocation("{baseUrl}/saml")
                .authnRequestsSigned(true)
                .nameIdFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"))
        .peek(mutator)
        .map(RelyingPartyRegistration.Builder::build)
        .toList();
  }

  @VisibleForTesting
  Stream<RelyingPartyRegistration.Builder> parse(final String metadata) {
    try {
      // getBytes() uses the platform default charset; collectionFromMetadata yields one builder
      // per entity descriptor found.
      return RelyingPartyRegistrations.collectionFromMetadata(new ByteArrayInputStream(metadata.getBytes())).stream();
    }
    catch (Saml2Exception e) {
      log.debug("Failure parsing IDP metadata", e);
      // Only Saml2Exception is converted, so malformed metadata surfaces as a validation error
      // with the parser's message; other exceptions propagate unchanged.
      throw new ValidationErrorsException(e.getMessage(), e);
    }
  }

  RelyingPartyRegistration validate(final SamlConfiguration samlConfiguration,
                                    final Collection<RelyingPartyRegistration> registrations) {
    // Exactly one descriptor is accepted; metadata describing two identity providers gives size 2
    // and fails here, and an empty collection fails the same way.
    if (registrations.size() != 1) {
      log.debug("Invalid SAML entity descriptor count: " + registrations.size());
      throw new ValidationErrorsException("Invalid SAML entity descriptor count: " + registrations.size());
    }

    List<ValidationErrorXO> errors = new ArrayList<>();
    RelyingPartyRegistration registration = Iterables.getOnlyElement(registrations);

    Saml2MessageBinding binding = registration.getAssertingPartyMetadata().getSingleSignOnServiceBinding();
    // A binding failure is collected rather than thrown, so it can be reported together with a
    // missing-key error.
    if (binding != Saml2MessageBinding.POST && binding != Saml2MessageBinding.REDIRECT) {
      log.debug("Only POST and Redirect binding are supported for SAML identity providers. Found: " + binding);
      errors.add(new ValidationErrorXO(
          "Only POST and Redirect binding are supported for SAML identity providers. Found: " + binding));
    }

    // True when at least one verification certificate in the IdP metadata yields a public key.
    boolean hasKey = registration.getAssertingPartyMetadata()
        .getVerificationX509Credentials()
        .stream()
        .map(Saml2X509Credential::getCertificate)
        .map(Certificate::getPublicKey)
        .filter(Objects::nonNull)
        .findAny()
        .isPresent();

    // An unset flag follows the metadata: with both flags null and a verification certificate
    // present, both become true; with no certificate, both become false and no key error arises.
    boolean validateResponseSignature =
        Optional.ofNullable(samlConfiguration.getValidateResponseSignature()).orElse(hasKey);
    boolean validateAssertionSignature =
        Optional.ofNullable(samlConfiguration.getValidateAssertionSignature()).orElse(hasKey);

    log.debug("validateResponseSignature: {}, validateAssertionSignature: {}", validateResponseSignature,
        validateAssertionSignature);

    // For example, validateAssertionSignature explicitly TRUE with no IdP verification key adds
    // this error.
    if (missingSigningKey(hasKey, validateResponseSignature, validateAssertionSignature)) {
      errors.add(new ValidationErrorXO(
          "SAML metadata for identity provider misses signing key to perform the requested signature validation"));
    }
    if (!errors.isEmpty()) {
      throw new ValidationErrorsException("Invalid SAML Configuration").withErrors(errors);
    }
    return Iterables.getOnlyElement(registrations);
  }

  /**
   * True only when no key exists and at least one kind of signature validation is requested.
   */
  private static boolean missingSigningKey(final boolean hasKey, final boolean validateResponseSignature,
                                           final boolean validateAssertionSignature)
  {
    if (!hasKey && (validateResponseSignature || validateAssertionSignature)) {
      return true;
    }
    return false;
  }
}
