package com.telralix.nexus.saml.persist.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.crypto.CryptoHelper;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.security.UserIdHelper;
import org.springframework.stereotype.Component;

/**
 * {@link SamlSecurityHelper} helper for different security utilities.
 */
@ConditionalOnEdition(pro = true)
@Singleton
@Component
public class SamlSecurityHelper
    extends ComponentSupport
{
  // Source for dealing with the key password etc via SecretsService.
  public static final String SAML_CONFIGURATION_SOURCE = "saml-configuration";

  // Alias/entity id for signing certificate and keypair.
  private static final String KEYSTORE_ALIAS_SIGNING = "SAML";

  // Alias/entity id for decryption certificate and keypair.
  private static final String KEYSTORE_ALIAS_DECRYPTION = "SAML_DECRYPTION";

  // Duration of the certificate in secs
  private static final long TEN_YEARS_IN_SECONDS = Duration.ofDays(365 * 10).getSeconds();

  // RSA algorithm
  private static final String ALGORITHM_RSA = "RSA";

  private final SecretsService secretsService;

  private final CryptoHelper crypto;

  @Inject
  public SamlSecurityHelper(
      final SecretsService secretsService,
      final CryptoHelper crypto)
  {
    // Both collaborators are required, so a null fails at construction.
    this.secretsService = Preconditions.checkNotNull(secretsService);
    this.crypto = Preconditions.checkNotNull(crypto);
  }

  /**
   * Generates a SAML Keystore containing a self-signed certificate and private key.
   * Stores it into the provided {@link SamlConfiguration} object.
   * Also generates a private key and a password and sets them
   * into the provided {@link SamlConfiguration} object.
   *
   * @param samlConfiguration to populate {@link SamlConfiguration} object.
   */
  public void newKeyStore(SamlConfiguration samlConfiguration) {
    try {
      // Generate a random key store password for the new key store.
      char[] keyStorePasswordChar = generatePassword();

      KeyStore keyStore = crypto.createKeyStore(KeyStore.getDefaultType());
      // Loading from a null stream sets up an empty keystore. It must be loaded before any entry
      // can be set.
      keyStore.load(null, keyStorePasswordChar);

      // Generate and set the signing certificate and private key.
      KeyPair keyPairSigning = generateKeyPair();
      // Each alias gets its own fresh key pair, so the signing and decryption keys always differ.
      X509Certificate[] certificateChainSig = createSamlCertificateChain(keyPairSigning);

      keyStore.setKeyEntry(KEYSTORE_ALIAS_SIGNING,
          keyPairSigning.getPrivate(),
          keyStorePasswordChar,
          certificateChainSig);

      // Generate and set the decryption certificate.
      KeyPair keyPairDecryption = generateKeyPair();
      X509Certificate[] certificateChainDecryption = createSamlCertificateChain(keyPairDecryption);
      keyStore.setKeyEntry(KEYSTORE_ALIAS_DECRYPTION,
          keyPairDecryption.getPrivate(),
          keyStorePasswordChar,
          certificateChainDecryption);

      // The configuration receives only the encrypted Secret. The plain char array stays local to
      // this method.
      Secret keyStorePasswordSecret = secretsService.encrypt(SAML_CONFIGURATION_SOURCE,
          keyStorePasswordChar, UserIdHelper.get());
      samlConfiguration.setKeyStorePassword(keyStorePasswordSecret);

      try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
        // The store is written with the same password that protects its key entries, because
        // setKeyStore opens both with one password.
        keyStore.store(os, keyStorePasswordChar);
        // Reloading from the written bytes makes the key pairs and certificates on the
        // configuration match exactly what was stored.
        setKeyStore(samlConfiguration, keyStorePasswordChar, os.toByteArray());
      }
    }
    catch (Exception e) {
      log.error("Could not generate SAML keystore.", e);
      // Any failure, checked or unchecked, is logged and rethrown as IllegalStateException.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Stores the provided keystore bytes and loads the keystore from them.
   * Also sets the signing and decryption key pairs and certificates
   * in the provided {@link SamlConfiguration} object.
   * @param samlConfiguration to populate {@link SamlConfiguration} object.
   * @param keyStorePassword used to load keystore.
   * @param keyStoreBytes bytes to load the keystore.
   */
  public void setKeyStore(final SamlConfiguration samlConfiguration,
                          final char[] keyStorePassword,
                          final byte[] keyStoreBytes) {
    // The bytes are set before parsing, so they stay on the configuration even if loading below
    // fails.
    samlConfiguration.setKeyStoreBytes(keyStoreBytes);

    // Load the keystore bytes
    try (ByteArrayInputStream keystoreInputStream = new ByteArrayInputStream(keyStoreBytes)) {
      KeyStore keyStore = crypto.createKeyStore(KeyStore.getDefaultType());
      // One password opens both the store and every key entry in it.
      keyStore.load(keystoreInputStream, keyStorePassword);

      Certificate certificateSigning = keyStore.getCertificate(KEYSTORE_ALIAS_SIGNING);
      samlConfiguration.setCertificateSigning(certificateSigning);

      PrivateKey privateKeySigning = (PrivateKey) keyStore.getKey(KEYSTORE_ALIAS_SIGNING, keyStorePassword);
      // The certificate's public key is paired with the stored private key. If the signing alias
      // is missing, the certificate is null, and the call throws and surfaces as
      // IllegalStateException.
      KeyPair keyPairSigning = new KeyPair(certificateSigning.getPublicKey(), privateKeySigning);
      samlConfiguration.setSigningKeyPair(keyPairSigning);

      // Keystores without a decryption key fall back to the signing key.
      if (keyStore.containsAlias(KEYSTORE_ALIAS_DECRYPTION)) {
        PrivateKey privateKeyDecryption = (PrivateKey) keyStore.getKey(KEYSTORE_ALIAS_DECRYPTION, keyStorePassword);
        samlConfiguration.setDecryptionKey(privateKeyDecryption);
        Certificate certificateDecryption = keyStore.getCertificate(KEYSTORE_ALIAS_DECRYPTION);
        samlConfiguration.setCertificateDecryption(certificateDecryption);
      }
      else {
        // Backwards compatibility for older keystores.
        log.warn("No decryption key found in the keystore. So will use the signing key for decryption.");
        samlConfiguration.setDecryptionKey(privateKeySigning);
        samlConfiguration.setCertificateDecryption(certificateSigning);
      }
    }
    catch (Exception e) {
      // Keystore and IO exceptions are wrapped unchecked here without logging.
      throw new IllegalStateException(e);
    }
  }

  /**
   * A UUID string has 36 characters. Dropping its four dashes leaves 32 hex characters.
   */
  private static char[] generatePassword() {
    // Random UUID without dashes, used as the keystore password.
    return UUID.randomUUID().toString().replace("-", "").toCharArray();
  }

  /**
   * Builds a self-signed X509Certificate with a given keystore key pair.
   *
   * @param keyPair the keys to sign and to be used for the certificate
   * @return X509Certificate
   */
  private X509Certificate[] createSamlCertificateChain(final KeyPair keyPair)
      throws OperatorCreationException, CertificateException
  {
    long now = System.currentTimeMillis();
    Date startDate = new Date(now);
    // Ten years of 365 days is 315,360,000 seconds, so leap days are ignored. Times 1000 this
    // gives 315,360,000,000 ms, well within a long.
    Date endDate = new Date(now + (TEN_YEARS_IN_SECONDS * 1000));

    X500Name dnName = new X500Name("CN=SAML KeyStore");
    // The serial is the creation time in epoch milliseconds.
    BigInteger certSerialNumber = new BigInteger(Long.toString(now)); // Using the current timestamp as the certificate serial number

    // Subject and issuer are the same name, which makes the certificate self-signed.
    JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
        dnName,
        certSerialNumber,
        startDate,
        endDate,
        dnName,
        keyPair.getPublic());

    // The certificate is signed with the pair's own private key, which must be RSA to match
    // SHA256WithRSA.
    ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSA").build(keyPair.getPrivate());
    JcaX509CertificateConverter jcaX509CertificateConverter = new JcaX509CertificateConverter();

    X509Certificate certificate =
        jcaX509CertificateConverter
            .setProvider(crypto.getProvider())
            .getCertificate(certBuilder.build(contentSigner));

    // The chain holds only the single self-signed certificate.
    return new X509Certificate[]{certificate};
  }

  /**
   * Generates the 2048-bit RSA key pair.
   *
   * @return KeyPair
   */
  private KeyPair generateKeyPair() throws NoSuchAlgorithmException {
    KeyPairGenerator keyPairGenerator = crypto.createKeyPairGenerator(ALGORITHM_RSA);
    // The modulus is 2048 bits, with randomness drawn from the crypto helper.
    keyPairGenerator.initialize(2048, crypto.createSecureRandom());
    return keyPairGenerator.generateKeyPair();
  }

}
