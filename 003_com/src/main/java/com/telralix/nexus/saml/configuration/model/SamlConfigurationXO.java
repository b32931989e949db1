/*
 * Represents one SAML configuration in a portable exported form and rebuilds the persisted entity
 * from it on import. The static from method flattens an entity: the keystore becomes Base64 text,
 * its password is exported in encrypted form through the secrets service, the attribute mapping
 * becomes a nested mapping object, and certificates and keys become Java-serialized byte arrays.
 * toConfiguration reverses this against a fresh entity from the configuration manager. It also
 * accepts flat attribute fields and a Base64 X.509 certificate, which take precedence over the
 * nested or serialized forms. Deserialization runs through a class allowlist, and every failure
 * surfaces as a RuntimeException with its cause attached.
 */
package com.telralix.nexus.saml.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.common.configuration.ConfigurationEncryption;
import com.telralix.nexus.saml.persist.SamlConfigurationManager;
import com.telralix.nexus.saml.persist.entity.Mapping;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;

public class SamlConfigurationXO implements ConfigurationXO
{
  /**
   * Returned by getConfigurationTypeId as the type key of this object.
   */
  public static final String TYPE_ID = "saml_list";

  private String idpMetadata;
  private String entityId;
  /**
   * The five flat attribute names are never filled by from. When any of them is non-null,
   * toConfiguration builds the mapping from them and ignores samlMappingXO.
   */
  private String usernameAttribute;
  private String firstNameAttribute;
  private String lastNameAttribute;
  private String emailAttribute;
  private String groupsAttribute;
  private Boolean validateResponseSignature;
  private Boolean validateAssertionSignature;
  /**
   * Base64 text of an X.509 certificate. When set, it becomes the signing certificate and
   * suppresses serializedSigningCertificate.
   */
  private String certificate;

  /**
   * Written to JSON under the name keyStoreBytes but holds Base64 text. The raw array below is
   * excluded from JSON, so after a JSON round trip only this field carries the keystore.
   */
  @JsonProperty("keyStoreBytes")
  private String keyStoreEncoded;
  
  @JsonIgnore
  private byte[] keyStoreBytes;

  /**
   * Appears in JSON as keyStorePassword and holds the encrypted export of the secret, or the
   * literal redaction marker that toConfiguration refuses.
   */
  @JsonProperty("keyStorePassword")
  private String encryptedKeyStorePassword;

  /**
   * Java-serialized certificate and key objects, produced by serialize and read back through the
   * allowlisting stream in deserialize.
   */
  private byte[] serializedSigningCertificate;
  private byte[] serializedDecryptionCertificate;
  private byte[] serializedDecryptionPrivateKey;
  private byte[] serializedSigningKeyPair;

  private SamlMappingXO samlMappingXO;

  private List<SamlConfigurationXO> samlConfigurationXOs;

  public String getIdpMetadata() {
    return idpMetadata;
  }

  public void setIdpMetadata(final String idpMetadata) {
    this.idpMetadata = idpMetadata;
  }

  public byte[] getKeyStoreBytes() {
    return keyStoreBytes;
  }

  public void setKeyStoreBytes(final byte[] keyStoreBytes) {
    this.keyStoreBytes = keyStoreBytes;
  }

  public String getEncryptedKeyStorePassword() {
    return encryptedKeyStorePassword;
  }

  public void setEncryptedKeyStorePassword(final String encryptedKeyStorePassword) {
    this.encryptedKeyStorePassword = encryptedKeyStorePassword;
  }

  public SamlMappingXO getSamlMappingXO() {
    return samlMappingXO;
  }

  public void setSamlMappingXO(final SamlMappingXO samlMappingXO) {
    this.samlMappingXO = samlMappingXO;
  }

  public byte[] getSerializedDecryptionCertificate() {
    return serializedDecryptionCertificate;
  }

  public void setSerializedDecryptionCertificate(final byte[] serializedDecryptionCertificate) {
    this.serializedDecryptionCertificate = serializedDecryptionCertificate;
  }

  public byte[] getSerializedDecryptionPrivateKey() {
    return serializedDecryptionPrivateKey;
  }

  public void setSerializedDecryptionPrivateKey(final byte[] serializedDecryptionPrivateKey) {
    this.serializedDecryptionPrivateKey = serializedDecryptionPrivateKey;
  }

  public byte[] getSerializedSigningCertificate() {
    return serializedSigningCertificate;
  }

  public void setSerializedSigningCertificate(final byte[] serializedSigningCertificate) {
    this.serializedSigningCertificate = serializedSigningCertificate;
  }

  public byte[] getSerializedSigningKeyPair() {
    return serializedSigningKeyPair;
  }

  public void setSerializedSigningKeyPair(final byte[] serializedSigningKeyPair) {
    this.serializedSigningKeyPair = serializedSigningKeyPair;
  }

  public Boolean getValidateAssertionSignature() {
    return validateAssertionSignature;
  }

  public void setValidateAssertionSignature(final Boolean validateAssertionSignature) {
    this.validateAssertionSignature = validateAssertionSignature;
  }

  public Boolean getValidateResponseSignature() {
    return validateResponseSignature;
  }

  public void setValidateResponseSignature(final Boolean validateResponseSignature) {
    this.validateResponseSignature = validateResponseSignature;
  }

  public String getEntityId() {
    return entityId;
  }

  public void setEntityId(final String entityId) {
    this.entityId = entityId;
  }

  public String getUsernameAttribute() {
    return usernameAttribute;
  }

  public void setUsernameAttribute(final String usernameAttribute) {
    this.usernameAttribute = usernameAttribute;
  }

  public String getFirstNameAttribute() {
    return firstNameAttribute;
  }

  public void setFirstNameAttribute(final String firstNameAttribute) {
    this.firstNameAttribute = firstNameAttribute;
  }

  public String getLastNameAttribute() {
    return lastNameAttribute;
  }

  public void setLastNameAttribute(final String lastNameAttribute) {
    this.lastNameAttribute = lastNameAttribute;
  }

  public String getEmailAttribute() {
    return emailAttribute;
  }

  public void setEmailAttribute(final String emailAttribute) {
    this.emailAttribute = emailAttribute;
  }

  public String getGroupsAttribute() {
    return groupsAttribute;
  }

  public void setGroupsAttribute(final String groupsAttribute) {
    this.groupsAttribute = groupsAttribute;
  }

  public String getCertificate() {
    return certificate;
  }

  public void setCertificate(final String certificate) {
    this.certificate = certificate;
  }

  public String getKeyStoreEncoded() {
    return keyStoreEncoded;
  }

  public void setKeyStoreEncoded(final String keyStoreEncoded) {
    this.keyStoreEncoded = keyStoreEncoded;
  }

  public List<SamlConfigurationXO> getSamlConfigurationXOs() {
    return samlConfigurationXOs;
  }

  public void setSamlConfigurationXOs(final List<SamlConfigurationXO> samlConfigurationXOs) {
    this.samlConfigurationXOs = samlConfigurationXOs;
  }

  /**
   * Compares every field, using deepEquals for the byte arrays so that two objects with equal
   * array contents match even when the arrays are distinct instances.
   */
  @SuppressWarnings("squid:S2786")
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SamlConfigurationXO that = (SamlConfigurationXO) o;
    return Objects.equals(getIdpMetadata(), that.getIdpMetadata()) &&
        Objects.deepEquals(getKeyStoreBytes(), that.getKeyStoreBytes()) &&
        Objects.equals(getEncryptedKeyStorePassword(), that.getEncryptedKeyStorePassword()) &&
        Objects.equals(getSamlMappingXO(), that.getSamlMappingXO()) &&
        Objects.deepEquals(getSerializedDecryptionCertificate(), that.getSerializedDecryptionCertificate()) &&
        Objects.deepEquals(getSerializedDecryptionPrivateKey(), that.getSerializedDecryptionPrivateKey()) &&
        Objects.deepEquals(getSerializedSigningCertificate(), that.getSerializedSigningCertificate()) &&
        Objects.deepEquals(getSerializedSigningKeyPair(), that.getSerializedSigningKeyPair()) &&
        Objects.equals(getValidateAssertionSignature(), that.getValidateAssertionSignature()) &&
        Objects.equals(getValidateResponseSignature(), that.getValidateResponseSignature()) &&
        Objects.equals(getEntityId(), that.getEntityId()) &&
        Objects.equals(getUsernameAttribute(), that.getUsernameAttribute()) &&
        Objects.equals(getFirstNameAttribute(), that.getFirstNameAttribute()) &&
        Objects.equals(getLastNameAttribute(), that.getLastNameAttribute()) &&
        Objects.equals(getEmailAttribute(), that.getEmailAttribute()) &&
        Objects.equals(getGroupsAttribute(), that.getGroupsAttribute()) &&
        Objects.equals(getCertificate(), that.getCertificate()) &&
        Objects.equals(getKeyStoreEncoded(), that.getKeyStoreEncoded()) &&
        Objects.equals(getSamlConfigurationXOs(), that.getSamlConfigurationXOs());
  }

  /**
   * Hashes arrays by content via Arrays.hashCode, matching the deepEquals comparisons in equals so
   * that equal objects hash alike.
   */
  @Override
  public int hashCode() {
    return Objects.hash(getIdpMetadata(), Arrays.hashCode(getKeyStoreBytes()), getEncryptedKeyStorePassword(),
        getSamlMappingXO(), Arrays.hashCode(getSerializedDecryptionCertificate()),
        Arrays.hashCode(getSerializedDecryptionPrivateKey()),
        Arrays.hashCode(getSerializedSigningCertificate()), Arrays.hashCode(getSerializedSigningKeyPair()),
        getValidateAssertionSignature(), getValidateResponseSignature(), getEntityId(), getUsernameAttribute(),
        getFirstNameAttribute(), getLastNameAttribute(), getEmailAttribute(), getGroupsAttribute(),
        getCertificate(), getKeyStoreEncoded(), getSamlConfigurationXOs());
  }

  @Override
  public String getConfigurationTypeId() {
    return TYPE_ID;
  }

  /**
   * Returns null for a null configuration instead of throwing. The keystore is stored both raw and
   * Base64-encoded, but only the encoded copy reaches JSON. The password is exported by its secret
   * id through exportEncrypted; a null password leaves the field null, and toConfiguration later
   * rejects that when a keystore is present. The flat attribute fields and the certificate stay
   * null, so re-import goes through samlMappingXO and the serialized signing certificate.
   */
  public static SamlConfigurationXO from(final SamlConfiguration configuration, final SecretsService secretsService) {
    if (configuration == null) {
      return null;
    }
    SamlConfigurationXO xo = new SamlConfigurationXO();
    xo.setEntityId(configuration.getEntityId());
    xo.setIdpMetadata(configuration.getIdpMetadata());

    xo.setKeyStoreBytes(configuration.getKeyStoreBytes());
    if (configuration.getKeyStoreBytes() != null) {
      xo.setKeyStoreEncoded(Base64.getEncoder().encodeToString(configuration.getKeyStoreBytes()));
    }
    if (configuration.getKeyStorePassword() != null) {
      xo.setEncryptedKeyStorePassword(secretsService.exportEncrypted(configuration.getKeyStorePassword().getId()));
    }

    xo.setSamlMappingXO(SamlMappingXO.from(configuration.getMapping()));

    // Each null certificate or key yields a null array, which toConfiguration then skips.
    xo.setSerializedDecryptionCertificate(serialize(configuration.getCertificateDecryption()));
    xo.setSerializedDecryptionPrivateKey(serialize(configuration.getDecryptionKey()));
    xo.setSerializedSigningCertificate(serialize(configuration.getCertificateSigning()));
    xo.setSerializedSigningKeyPair(serialize(configuration.getSigningKeyPair()));

    xo.setValidateAssertionSignature(configuration.getValidateAssertionSignature());
    xo.setValidateResponseSignature(configuration.getValidateResponseSignature());
    return xo;
  }

  /**
   * Writes the object with standard Java serialization. The object stream is closed before
   * toByteArray so that its buffered block data is flushed into the byte stream; reading the
   * buffer earlier could yield truncated bytes. An IOException is rethrown unchecked, with the
   * object's string form in the message.
   */
  @SuppressWarnings({ "java:S2095", "squid:S2095" })
  private static byte[] serialize(@Nullable final Serializable serializable) {
    if (serializable == null) {
      return null;
    }
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(serializable);
      oos.close();
      return baos.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException("Failed to serialize object " + serializable, e);
    }
  }

  /**
   * Always starts from a new entity from the manager, so no value from a stored configuration
   * carries over. Entity id, metadata and both signature flags are copied even when null. Steps
   * run in a fixed order: mapping, flat certificate, keystore, password, then the serialized
   * objects. The first failing step aborts with a RuntimeException and the partly filled entity is
   * never returned.
   */
  public SamlConfiguration toConfiguration(
      final SamlConfigurationManager samlConfigurationManager,
      final ConfigurationEncryption configurationEncryption)
  {
    SamlConfiguration configuration = samlConfigurationManager.newConfiguration();
    configuration.setEntityId(entityId);
    configuration.setIdpMetadata(idpMetadata);
    configuration.setValidateResponseSignature(validateResponseSignature);
    configuration.setValidateAssertionSignature(validateAssertionSignature);

    // Build mapping from individual attributes, or fall back to samlMappingXO when none are set
    if (usernameAttribute != null || firstNameAttribute != null || lastNameAttribute != null ||
        emailAttribute != null || groupsAttribute != null) {
      // Only non-null names are set. For example, with just usernameAttribute and emailAttribute
      // present, the mapping gets those two and leaves first name, last name and groups at
      // whatever a new Mapping holds.
      Mapping mapping = new Mapping();
      if (usernameAttribute != null) {
        mapping.setUsernameAttributeName(usernameAttribute);
      }
      if (firstNameAttribute != null) {
        mapping.setFirstNameAttributeName(firstNameAttribute);
      }
      if (lastNameAttribute != null) {
        mapping.setLastNameAttributeName(lastNameAttribute);
      }
      if (emailAttribute != null) {
        mapping.setEmailAttributeName(emailAttribute);
      }
      if (groupsAttribute != null) {
        mapping.setGroupsAttributeName(groupsAttribute);
      }
      configuration.setMapping(mapping);
    }
    else if (samlMappingXO != null) {
      // Fall back to the nested samlMappingXO
      configuration.setMapping(samlMappingXO.toConfiguration());
    }

    // Decodes the Base64 text and then parses it as X.509. Malformed Base64 and an unparsable
    // certificate are reported with separate messages.
    if (certificate != null) {
      try {
        byte[] certBytes = Base64.getDecoder().decode(certificate);
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
        configuration.setCertificateSigning(cert);
      }
      catch (IllegalArgumentException e) {
        throw new RuntimeException("Invalid Base64 encoding for certificate", e);
      }
      catch (CertificateException e) {
        throw new RuntimeException("Failed to decode certificate", e);
      }
    }

    // Handle keystore - keyStoreEncoded takes precedence over keyStoreBytes
    boolean hasKeystoreBytes = keyStoreEncoded != null || keyStoreBytes != null;

    // hasKeystoreBytes is computed before this decoding, so the password check below applies
    // whichever keystore source is used.
    if (keyStoreEncoded != null) {
      try {
        byte[] decoded = Base64.getDecoder().decode(keyStoreEncoded);
        configuration.setKeyStoreBytes(decoded);
      }
      catch (IllegalArgumentException e) {
        throw new RuntimeException("Invalid Base64 encoding for keystore", e);
      }
    }
    else if (keyStoreBytes != null) {
      configuration.setKeyStoreBytes(keyStoreBytes);
    }

    // If keystore bytes are present, we need the password
    if (hasKeystoreBytes) {
      // A keystore without a usable password is refused. A null password gets the "required"
      // message and the literal _REDACTED marker gets the "redacted" message, so no configuration
      // holding a keystore is returned without a password secret.
      if (encryptedKeyStorePassword == null || "_REDACTED".equals(encryptedKeyStorePassword)) {
        if (encryptedKeyStorePassword == null) {
          throw new RuntimeException("SAML keystore password is required when keystore bytes are provided in export");
        }
        throw new RuntimeException("SAML keystore password is redacted and cannot be imported. " +
            "Export must include actual encrypted password.");
      }

      try {
        // Converts the encrypted export into a Secret under the saml key. Any exception, checked
        // or not, is wrapped with guidance on configuring the source instance's encryption key.
        Secret keyStorePasswordSecret = configurationEncryption.encryptedToSecret("saml", encryptedKeyStorePassword);
        configuration.setKeyStorePassword(keyStorePasswordSecret);
      }
      catch (Exception e) {
        throw new RuntimeException("Failed to decrypt SAML keystore password. " +
            "This typically means the migrator cipher is not configured on the target instance. " +
            "Configure the source instance's encryption key on the target to decrypt migrated secrets. " +
            "Original error: " + e.getMessage(), e);
      }
    }

    // The unchecked cast from deserialize takes effect here at each setter call, so a blob of an
    // allowed but unexpected class can fail at this point with ClassCastException rather than
    // inside deserialize.
    if (serializedDecryptionCertificate != null) {
      configuration.setCertificateDecryption(deserialize(serializedDecryptionCertificate));
    }

    if (serializedDecryptionPrivateKey != null) {
      configuration.setDecryptionKey(deserialize(serializedDecryptionPrivateKey));
    }

    // Only set signing certificate from serialized data if it wasn't already set from the certificate above
    if (serializedSigningCertificate != null && certificate == null) {
      configuration.setCertificateSigning(deserialize(serializedSigningCertificate));
    }

    if (serializedSigningKeyPair != null) {
      configuration.setSigningKeyPair(deserialize(serializedSigningKeyPair));
    }

    return configuration;
  }

  /**
   * Reads one object through SamlObjectInputStream so that its class filter applies. A class
   * rejected by the filter makes readObject throw InvalidClassException, which is an IOException,
   * so it arrives wrapped in the same "Failed to deserialize object" RuntimeException as corrupt
   * input.
   */
  @SuppressWarnings({ "java:S2095", "squid:S2095" })
  private static <T> T deserialize(@Nullable final byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
         SamlObjectInputStream ois = new SamlObjectInputStream(bais))
    {
      return (T) ois.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new RuntimeException("Failed to deserialize object", e);
    }
  }

  /**
   * ObjectInputStream that restricts deserialization to classes expected in SAML certificate/key data.
   */
  private static class SamlObjectInputStream extends ObjectInputStream {
    private static final Logger log = LoggerFactory.getLogger(SamlObjectInputStream.class);

    /**
     * Exact class names, matched against getName, so subclasses and other key implementations are
     * rejected unless they are listed. Arrays are handled by the filter rather than listed here.
     */
    private static final Set<String> ALLOWED_CLASSES = Set.of(
        // Certificate and key classes we serialize
        "java.security.cert.Certificate$CertificateRep",
        "sun.security.x509.X509CertImpl",
        "java.security.KeyPair",
        "java.security.KeyRep",
        "java.security.KeyRep$Type",
        "org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey",
        "org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateKey",
        "org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey",
        "sun.security.rsa.RSAPrivateCrtKeyImpl",
        "sun.security.rsa.RSAPublicKeyImpl",
        // Internal classes needed for deserialization
        "java.math.BigInteger",
        "java.lang.Number",
        "java.lang.Enum",
        "java.lang.String");

    /**
     * The stream calls this for each class and also for checks that carry no class, such as depth
     * or reference counts. Those get UNDECIDED, so only class checks decide. Listed classes and
     * arrays of primitives such as byte[] are allowed; any object array or unlisted class is
     * rejected and logged by name.
     */
    private static final ObjectInputFilter SAML_FILTER = filterInfo -> {
      Class<?> clazz = filterInfo.serialClass();
      if (clazz == null) {
        return ObjectInputFilter.Status.UNDECIDED;
      }

      String className = clazz.getName();
      if (ALLOWED_CLASSES.contains(className) || (clazz.isArray() && clazz.getComponentType().isPrimitive())) {
        return ObjectInputFilter.Status.ALLOWED;
      }

      log.warn("SECURITY: Rejecting deserialization of class: {}", className);
      return ObjectInputFilter.Status.REJECTED;
    };

    /**
     * Installs the filter in the constructor, before any readObject call, because the filter
     * cannot be set once reading has begun.
     */
    SamlObjectInputStream(final InputStream in) throws IOException {
      super(in);
      setObjectInputFilter(SAML_FILTER);
    }
  }
}
