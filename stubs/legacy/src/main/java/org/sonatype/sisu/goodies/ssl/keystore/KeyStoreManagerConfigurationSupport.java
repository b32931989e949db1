/*
 * Stand-in for the older host's goodies library: a key store manager configuration with defaults (JKS stores,
 * 2048-bit RSA keys, SHA1withRSA certificates valid for 100 years, the JDK's default key/trust manager
 * algorithms) that subclasses override through the setters.
 */
package org.sonatype.sisu.goodies.ssl.keystore;

import java.io.File;

import org.sonatype.sisu.goodies.common.ComponentSupport;
import org.sonatype.sisu.goodies.common.Time;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class KeyStoreManagerConfigurationSupport
    extends ComponentSupport
    implements KeyStoreManagerConfiguration
{
  private File baseDir;

  private char[] privateKeyStorePassword;

  private char[] trustedKeyStorePassword;

  private char[] privateKeyPassword;

  private String keyStoreType = "JKS";

  private String keyAlgorithm = "RSA";

  private int keyAlgorithmSize = 2048;

  private Time certificateValidity = Time.days(36500);

  private String signatureAlgorithm = "SHA1WITHRSA";

  private String keyManagerAlgorithm = "DEFAULT";

  private String trustManagerAlgorithm = "DEFAULT";

  @Override
  public File getBaseDir() {
    checkState(baseDir != null, "Base directory not set");
    return baseDir;
  }

  public void setBaseDir(final File baseDir) {
    this.baseDir = checkNotNull(baseDir);
  }

  @Override
  public char[] getPrivateKeyStorePassword() {
    checkState(privateKeyStorePassword != null, "Private key store password not set");
    return privateKeyStorePassword;
  }

  public void setPrivateKeyStorePassword(final char[] password) {
    this.privateKeyStorePassword = checkNotNull(password);
  }

  @Override
  public char[] getTrustedKeyStorePassword() {
    checkState(trustedKeyStorePassword != null, "Trusted key store password not set");
    return trustedKeyStorePassword;
  }

  public void setTrustedKeyStorePassword(final char[] password) {
    this.trustedKeyStorePassword = checkNotNull(password);
  }

  @Override
  public char[] getPrivateKeyPassword() {
    checkState(privateKeyPassword != null, "Private key password not set");
    return privateKeyPassword;
  }

  public void setPrivateKeyPassword(final char[] password) {
    this.privateKeyPassword = checkNotNull(password);
  }

  @Override
  public String getKeyStoreType() {
    return keyStoreType;
  }

  public void setKeyStoreType(final String keyStoreType) {
    this.keyStoreType = checkNotNull(keyStoreType);
  }

  @Override
  public String getKeyAlgorithm() {
    return keyAlgorithm;
  }

  public void setKeyAlgorithm(final String keyAlgorithm) {
    this.keyAlgorithm = checkNotNull(keyAlgorithm);
  }

  @Override
  public int getKeyAlgorithmSize() {
    return keyAlgorithmSize;
  }

  public void setKeyAlgorithmSize(final int keyAlgorithmSize) {
    this.keyAlgorithmSize = keyAlgorithmSize;
  }

  @Override
  public Time getCertificateValidity() {
    return certificateValidity;
  }

  public void setCertificateValidity(final Time certificateValidity) {
    this.certificateValidity = checkNotNull(certificateValidity);
  }

  @Override
  public String getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public void setSignatureAlgorithm(final String signatureAlgorithm) {
    this.signatureAlgorithm = checkNotNull(signatureAlgorithm);
  }

  @Override
  public String getKeyManagerAlgorithm() {
    return keyManagerAlgorithm;
  }

  public void setKeyManagerAlgorithm(final String keyManagerAlgorithm) {
    this.keyManagerAlgorithm = checkNotNull(keyManagerAlgorithm);
  }

  @Override
  public String getTrustManagerAlgorithm() {
    return trustManagerAlgorithm;
  }

  public void setTrustManagerAlgorithm(final String trustManagerAlgorithm) {
    this.trustManagerAlgorithm = checkNotNull(trustManagerAlgorithm);
  }
}
