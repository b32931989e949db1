/*
 * Flat copy of a SAML configuration for export: the plain settings are copied and the two
 * certificates are written as PEM strings. The decryption key, signing key pair, key store
 * password and key store bytes have no field here and are never carried. The static from method
 * builds it, turning a null configuration into a null result and leaving a PEM field null when its
 * certificate fails to serialize.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import java.io.IOException;
import java.security.cert.Certificate;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.ssl.CertificateUtil;

/**
 * DTO for exporting SAML configuration with certificate PEM string instead of Certificate objects.
 */
public class SamlConfigurationExportDTO
{
  private static final Logger log = LoggerFactory.getLogger(SamlConfigurationExportDTO.class);

  private String id;

  private String entityId;

  private String idpMetadata;

  /**
   * Set to the source configuration's own Mapping object, with no copy.
   */
  private Mapping mapping;

  private Boolean validateResponseSignature;

  private Boolean validateAssertionSignature;

  /**
   * Null when the configuration had no signing certificate or when serializing it threw
   * IOException.
   */
  private String certificateSigningPem;

  private String certificateDecryptionPem;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getEntityId() {
    return entityId;
  }

  public void setEntityId(final String entityId) {
    this.entityId = entityId;
  }

  public String getIdpMetadata() {
    return idpMetadata;
  }

  public void setIdpMetadata(final String idpMetadata) {
    this.idpMetadata = idpMetadata;
  }

  public Mapping getMapping() {
    return mapping;
  }

  public void setMapping(final Mapping mapping) {
    this.mapping = mapping;
  }

  public Boolean getValidateResponseSignature() {
    return validateResponseSignature;
  }

  public void setValidateResponseSignature(final Boolean validateResponseSignature) {
    this.validateResponseSignature = validateResponseSignature;
  }

  public Boolean getValidateAssertionSignature() {
    return validateAssertionSignature;
  }

  public void setValidateAssertionSignature(final Boolean validateAssertionSignature) {
    this.validateAssertionSignature = validateAssertionSignature;
  }

  public String getCertificateSigningPem() {
    return certificateSigningPem;
  }

  public void setCertificateSigningPem(final String certificateSigningPem) {
    this.certificateSigningPem = certificateSigningPem;
  }

  public String getCertificateDecryptionPem() {
    return certificateDecryptionPem;
  }

  public void setCertificateDecryptionPem(final String certificateDecryptionPem) {
    this.certificateDecryptionPem = certificateDecryptionPem;
  }

  /**
   * Creates a DTO from a SamlConfiguration, converting certificates to PEM strings.
   */
  public static SamlConfigurationExportDTO from(@Nullable final SamlConfiguration configuration) {
    // A null input gives a null output, so callers must handle a missing DTO when nothing is
    // stored.
    if(configuration == null) {
      return null;
    }
    SamlConfigurationExportDTO dto = new SamlConfigurationExportDTO();
    dto.setId(configuration.getId());
    dto.setEntityId(configuration.getEntityId());
    dto.setIdpMetadata(configuration.getIdpMetadata());
    dto.setMapping(configuration.getMapping());
    dto.setValidateResponseSignature(configuration.getValidateResponseSignature());
    dto.setValidateAssertionSignature(configuration.getValidateAssertionSignature());

    // Convert certificates to PEM strings
    try {
      // Each certificate has its own try block, so a failure on the signing certificate does not
      // stop the decryption certificate from being written.
      Certificate certSigning = configuration.getCertificateSigning();
      if(certSigning != null) {
        dto.setCertificateSigningPem(CertificateUtil.serializeCertificateInPEM(certSigning));
      }
    }
    catch (IOException e) {
      // The error is logged and export continues with this PEM field null instead of failing.
      log.error("Failed to serialize signing certificate to PEM format", e);
      dto.setCertificateSigningPem(null);
    }

    try {
      Certificate certDecryption = configuration.getCertificateDecryption();
      if(certDecryption != null) {
        dto.setCertificateDecryptionPem(CertificateUtil.serializeCertificateInPEM(certDecryption));
      }
    }
    catch (IOException e) {
      log.error("Failed to serialize decryption certificate to PEM format", e);
      dto.setCertificateDecryptionPem(null);
    }
    // Every field the configuration had is copied, except PEM strings for certificates that could
    // not be serialized.
    return dto;
  }
}
