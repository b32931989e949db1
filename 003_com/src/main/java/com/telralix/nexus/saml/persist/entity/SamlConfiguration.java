/*
 * Defines the persisted SAML setup as plain getters and setters: service provider entity id,
 * identity provider metadata, role mapping, two signature-check flags, certificates, private keys,
 * and a key store kept as raw bytes with a Secret password.
 */
package com.telralix.nexus.saml.persist.entity;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.sonatype.nexus.crypto.secrets.Secret;

/**
 * SAML configuration entity.
 */
public interface SamlConfiguration
{
  String getId();

  void setId(final String id);

  String getEntityId();

  void setEntityId(final String entityId);

  String getIdpMetadata();

  void setIdpMetadata(final String idpMetadata);

  Mapping getMapping();

  void setMapping(final Mapping mapping);

  Boolean getValidateResponseSignature();

  void setValidateResponseSignature(final Boolean validateResponseSignature);

  Boolean getValidateAssertionSignature();

  void setValidateAssertionSignature(final Boolean validateAssertionSignature);

  Certificate getCertificateSigning();

  void setCertificateSigning(Certificate certificate);

  Certificate getCertificateDecryption();

  void setCertificateDecryption(Certificate certificate);

  PrivateKey getDecryptionKey();

  void setDecryptionKey(PrivateKey decryptionKey);

  KeyPair getSigningKeyPair();

  void setSigningKeyPair(KeyPair signingKeyPair);

  /**
   * When this is non-null, loadConfiguration decrypts it to open the key store bytes; when it and
   * the bytes are both null, create generates a new key store.
   */
  Secret getKeyStorePassword();

  void setKeyStorePassword(Secret keyStorePassword);

  /**
   * The bytes of the JKSStore.
   */
  byte[] getKeyStoreBytes();

  void setKeyStoreBytes(byte[] keyStoreBytes);
}
