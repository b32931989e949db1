/*
 * Mutable bean implementing SamlConfiguration with one field per accessor; the getters and setters
 * only read and write fields, with no checks or copies. The validation annotations mark entityId
 * and idpMetadata as non-blank, entityId as a URI string, and mapping as required and
 * nested-valid; they take effect only when a validator runs. equals and hashCode define identity
 * for comparisons and hashed collections.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.validation.constraint.UriString;

/**
 * SAML configuration.
 */
public class SamlConfigurationData
    implements SamlConfiguration
{
  /**
   * Compared with the stored id on update, and one of the two fields that hashCode uses.
   */
  private String id;

  /**
   * The SAML Entity ID of this service provider.
   */
  @NotBlank
  @UriString
  private String entityId;

  /**
   * The SAML metadata for the Identity Provider to load.
   */
  @NotBlank
  private String idpMetadata;

  /**
   * Role mapping configuration.
   */
  @Valid
  @NotNull
  private Mapping mapping;

  // SAML signatures
  private Boolean validateResponseSignature;

  private Boolean validateAssertionSignature;

  private Certificate certificateSigning;

  private Certificate certificateDecryption;

  private PrivateKey decryptionKey;

  private KeyPair signingKeyPair;

  /**
   * Holds a Secret handle, not the plain password; DefaultSamlConfigurationManager decrypts it
   * when loading.
   */
  private Secret keyStorePassword;

  /**
   * Raw key store contents, opened with the decrypted keyStorePassword in
   * DefaultSamlConfigurationManager.loadConfiguration.
   */
  private byte[] keyStoreBytes;

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(final String id) {
    this.id = id;
  }

  @Override
  public String getEntityId() {
    return entityId;
  }

  @Override
  public void setEntityId(final String entityId) {
    this.entityId = entityId;
  }

  @Override
  public String getIdpMetadata() {
    return idpMetadata;
  }

  @Override
  public void setIdpMetadata(final String idpMetadata) {
    this.idpMetadata = idpMetadata;
  }

  @Override
  public Mapping getMapping() {
    return mapping;
  }

  @Override
  public void setMapping(final Mapping mapping) {
    this.mapping = mapping;
  }

  @Override
  public Boolean getValidateResponseSignature() {
    return validateResponseSignature;
  }

  @Override
  public void setValidateResponseSignature(final Boolean validateResponseSignature) {
    this.validateResponseSignature = validateResponseSignature;
  }

  @Override
  public Boolean getValidateAssertionSignature() {
    return validateAssertionSignature;
  }

  @Override
  public void setValidateAssertionSignature(final Boolean validateAssertionSignature) {
    this.validateAssertionSignature = validateAssertionSignature;
  }

  @Override
  public Certificate getCertificateSigning() {
    return certificateSigning;
  }

  @Override
  public void setCertificateSigning(final Certificate certificate) {
    this.certificateSigning = certificate;
  }

  @Override
  public Certificate getCertificateDecryption() {
    return certificateDecryption;
  }

  @Override
  public void setCertificateDecryption(final Certificate certificate) {
    this.certificateDecryption = certificate;
  }

  @Override
  public PrivateKey getDecryptionKey() {
    return decryptionKey;
  }

  @Override
  public void setDecryptionKey(final PrivateKey decryptionKey) {
    this.decryptionKey = decryptionKey;
  }

  @Override
  public KeyPair getSigningKeyPair() {
    return signingKeyPair;
  }

  @Override
  public void setSigningKeyPair(KeyPair signingKeyPair) {
    this.signingKeyPair = signingKeyPair;
  }

  @Override
  public Secret getKeyStorePassword() {
    return keyStorePassword;
  }

  @Override
  public void setKeyStorePassword(Secret keyStorePassword) {
    this.keyStorePassword = keyStorePassword;
  }

  @Override
  public byte[] getKeyStoreBytes() {
    return keyStoreBytes;
  }

  @Override
  public void setKeyStoreBytes(byte[] keyStoreBytes) {
    // The array is kept as passed, so later changes the caller makes to it show through
    // getKeyStoreBytes.
    this.keyStoreBytes = keyStoreBytes;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass instead of instanceof, so an object of any subclass never equals a plain
    // SamlConfigurationData, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SamlConfigurationData that = (SamlConfigurationData) o;
    // mapping, signingKeyPair and keyStoreBytes are left out, so two configurations that differ
    // only in those compare equal; comparison of Secrets and certificates relies on their own
    // equals.
    return Objects.equals(id, that.id) &&
        Objects.equals(entityId, that.entityId) &&
        Objects.equals(idpMetadata, that.idpMetadata) &&
        Objects.equals(validateResponseSignature, that.validateResponseSignature) &&
        Objects.equals(validateAssertionSignature, that.validateAssertionSignature) &&
        Objects.equals(certificateSigning, that.certificateSigning) &&
        Objects.equals(certificateDecryption, that.certificateDecryption) &&
        Objects.equals(decryptionKey, that.decryptionKey) &&
        Objects.equals(keyStorePassword, that.keyStorePassword);
  }

  @Override
  public int hashCode() {
    // Uses only id and entityId, both part of equals, so equal objects always share a hash;
    // configurations with the same id and entity id but other differences land in the same bucket.
    return Objects.hash(id, entityId);
  }
}
