/*
 * Stand-in for the older host's goodies library: a key store manager over two store files in the configured
 * directory, private.ks (the own key pair, alias "private") and trusted.ks (trusted certificates by alias);
 * every change is written back at once. Key pairs get a self-signed certificate made with Bouncy Castle.
 */
package org.sonatype.sisu.goodies.ssl.keystore.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.crypto.CryptoHelper;
import org.sonatype.sisu.goodies.ssl.keystore.CertificateUtil;
import org.sonatype.sisu.goodies.ssl.keystore.KeyStoreManager;
import org.sonatype.sisu.goodies.ssl.keystore.KeyStoreManagerConfiguration;
import org.sonatype.sisu.goodies.ssl.keystore.KeystoreException;

import static com.google.common.base.Preconditions.checkNotNull;

public class KeyStoreManagerImpl
    extends ComponentSupport
    implements KeyStoreManager
{
  private static final String PRIVATE_KEY_ALIAS = "private";

  private final CryptoHelper crypto;

  private final KeyStoreManagerConfiguration config;

  private KeyStore privateStore;

  private KeyStore trustedStore;

  public KeyStoreManagerImpl(final CryptoHelper crypto, final KeyStoreManagerConfiguration config) {
    this.crypto = checkNotNull(crypto);
    this.config = checkNotNull(config);
  }

  private File privateFile() {
    return new File(config.getBaseDir(), "private.ks");
  }

  private File trustedFile() {
    return new File(config.getBaseDir(), "trusted.ks");
  }

  private synchronized KeyStore privateStore() throws KeystoreException {
    if (privateStore == null) {
      privateStore = load(privateFile(), config.getPrivateKeyStorePassword());
    }
    return privateStore;
  }

  private synchronized KeyStore trustedStore() throws KeystoreException {
    if (trustedStore == null) {
      trustedStore = load(trustedFile(), config.getTrustedKeyStorePassword());
    }
    return trustedStore;
  }

  private KeyStore load(final File file, final char[] password) throws KeystoreException {
    try {
      KeyStore store = KeyStore.getInstance(config.getKeyStoreType());
      if (file.exists()) {
        try (InputStream in = new FileInputStream(file)) {
          store.load(in, password);
        }
      }
      else {
        store.load(null, password);
      }
      return store;
    }
    catch (Exception e) {
      throw new KeystoreException("Failed to load key store: " + file, e);
    }
  }

  private void save(final KeyStore store, final File file, final char[] password) throws KeystoreException {
    try {
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        store.store(out, password);
      }
    }
    catch (Exception e) {
      throw new KeystoreException("Failed to save key store: " + file, e);
    }
  }

  @Override
  public boolean isKeyPairInitialized() throws KeystoreException {
    try {
      return privateStore().isKeyEntry(PRIVATE_KEY_ALIAS);
    }
    catch (Exception e) {
      throw new KeystoreException("Failed to read key store", e);
    }
  }

  @Override
  public synchronized void initializeKeyPair(final String distinguishedName) throws KeystoreException {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance(config.getKeyAlgorithm());
      generator.initialize(config.getKeyAlgorithmSize(), crypto.createSecureRandom());
      KeyPair pair = generator.generateKeyPair();
      X500Name name = new X500Name(distinguishedName);
      long now = System.currentTimeMillis();
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
          new Date(now), new Date(now + config.getCertificateValidity().toMillis()), name, pair.getPublic());
      Certificate certificate = new JcaX509CertificateConverter().getCertificate(
          builder.build(new JcaContentSignerBuilder(config.getSignatureAlgorithm()).build(pair.getPrivate())));
      privateStore().setKeyEntry(PRIVATE_KEY_ALIAS, pair.getPrivate(), config.getPrivateKeyPassword(),
          new Certificate[]{certificate});
      save(privateStore(), privateFile(), config.getPrivateKeyStorePassword());
      log.info("Key pair initialized for: {}", distinguishedName);
    }
    catch (KeystoreException e) {
      throw e;
    }
    catch (Exception e) {
      throw new KeystoreException("Failed to initialize key pair", e);
    }
  }

  @Override
  public Certificate getCertificate() throws KeystoreException {
    try {
      Certificate certificate = privateStore().getCertificate(PRIVATE_KEY_ALIAS);
      if (certificate == null) {
        throw new KeystoreException("Key pair not initialized");
      }
      return certificate;
    }
    catch (KeystoreException e) {
      throw e;
    }
    catch (Exception e) {
      throw new KeystoreException("Failed to read key store", e);
    }
  }

  @Override
  public PrivateKey getPrivateKey() throws KeystoreException {
    try {
      PrivateKey key = (PrivateKey) privateStore().getKey(PRIVATE_KEY_ALIAS, config.getPrivateKeyPassword());
      if (key == null) {
        throw new KeystoreException("Key pair not initialized");
      }
      return key;
    }
    catch (KeystoreException e) {
      throw e;
    }
    catch (Exception e) {
      throw new KeystoreException("Failed to read private key", e);
    }
  }

  @Override
  public KeyManager[] getKeyManagers() throws KeystoreException {
    try {
      KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm(config.getKeyManagerAlgorithm(),
          KeyManagerFactory.getDefaultAlgorithm()));
      factory.init(privateStore(), config.getPrivateKeyPassword());
      return factory.getKeyManagers();
    }
    catch (KeystoreException e) {
      throw e;
    }
    catch (Exception e) {
      throw new KeystoreException("Failed to create key managers", e);
    }
  }

  @Override
  public TrustManager[] getTrustManagers() throws KeystoreException {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm(config.getTrustManagerAlgorithm(),
          TrustManagerFactory.getDefaultAlgorithm()));
      factory.init(trustedStore());
      return factory.getTrustManagers();
    }
    catch (KeystoreException e) {
      throw e;
    }
    catch (Exception e) {
      throw new KeystoreException("Failed to create trust managers", e);
    }
  }

  private static String algorithm(final String configured, final String defaultAlgorithm) {
    return "DEFAULT".equals(configured) ? defaultAlgorithm : configured;
  }

  @Override
  public synchronized void importTrustCertificate(final String pem, final String alias) throws KeystoreException {
    try {
      trustedStore().setCertificateEntry(alias, CertificateUtil.decodePEMFormattedCertificate(pem));
    }
    catch (Exception e) {
      throw new KeystoreException("Failed to import trusted certificate: " + alias, e);
    }
    save(trustedStore(), trustedFile(), config.getTrustedKeyStorePassword());
  }

  @Override
  public Certificate getTrustedCertificate(final String alias) throws KeystoreException {
    try {
      if (trustedStore().isCertificateEntry(alias)) {
        return trustedStore().getCertificate(alias);
      }
    }
    catch (Exception e) {
      throw new KeystoreException("Failed to read trusted certificate: " + alias, e);
    }
    throw new KeystoreException("No trusted certificate: " + alias);
  }

  @Override
  public Collection<Certificate> getTrustedCertificates() throws KeystoreException {
    try {
      List<Certificate> certificates = new ArrayList<>();
      for (String alias : Collections.list(trustedStore().aliases())) {
        if (trustedStore().isCertificateEntry(alias)) {
          certificates.add(trustedStore().getCertificate(alias));
        }
      }
      return certificates;
    }
    catch (Exception e) {
      throw new KeystoreException("Failed to read trusted certificates", e);
    }
  }

  @Override
  public synchronized void removeTrustCertificate(final String alias) throws KeystoreException {
    try {
      if (trustedStore().containsAlias(alias)) {
        trustedStore().deleteEntry(alias);
      }
    }
    catch (Exception e) {
      throw new KeystoreException("Failed to remove trusted certificate: " + alias, e);
    }
    save(trustedStore(), trustedFile(), config.getTrustedKeyStorePassword());
  }
}
