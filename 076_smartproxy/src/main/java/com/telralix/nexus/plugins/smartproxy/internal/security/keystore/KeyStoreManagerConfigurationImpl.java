/*
 * Sets up the smart proxy's key store settings. When created by injection, it first moves old
 * keystore files from a "keystore" folder under the configuration directory into the current
 * keystore directory. The injected constructor then points the base directory at the keystore
 * directory, installs the three fixed passwords and applies the type, algorithm, size, validity
 * and manager settings read from "smartproxy.keyStoreManager" properties. The test constructor
 * only sets the base directory and the passwords, so the other settings keep whatever the support
 * class starts with.
 */
package com.telralix.nexus.plugins.smartproxy.internal.security.keystore;

import com.telralix.nexus.plugins.smartproxy.SmartProxyConfiguration;
import com.telralix.nexus.plugins.smartproxy.internal.Files;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.licensing.util.LicensingUtil;
import org.sonatype.sisu.goodies.common.TestAccessible;
import org.sonatype.sisu.goodies.common.Time;
import org.sonatype.sisu.goodies.ssl.keystore.KeyStoreManagerConfigurationSupport;

/**
 * Smart proxy key store manager configuration component.
 */
@Named("smartproxy")
@Singleton
public class KeyStoreManagerConfigurationImpl
    extends KeyStoreManagerConfigurationSupport
{
  @NonNls
  private static final String CPREFIX = "${smartproxy.keyStoreManager";

  // DEV: Internal passwords used to protect keystore resources.

  private static final char[] PKSP =  LicensingUtil.unobfuscate(new long[] {
      -4019119939308428877L, -1837478718090750234L, -5971478468958276878L
  }).toCharArray();

  /**
   * Each of these arrays is built once when the class loads, and the same array object is passed
   * to the setters of every instance.
   */
  private static final char[] TKSP =  LicensingUtil.unobfuscate(new long[] {
      -4450916797383379734L, -481591569950752530L, -7434769565830385818L
  }).toCharArray();

  private static final char[] PKP =  LicensingUtil.unobfuscate(new long[] {
      -3197762868902481505L, -1978580595780404629L, -6823259780084527014L
  }).toCharArray();

  @Inject
  public KeyStoreManagerConfigurationImpl(final SmartProxyConfiguration parent,
      @Named("${smartproxy.keyStoreManager.keyStoreType:-JKS}") final String keyStoreType,
      @Named("${smartproxy.keyStoreManager.keyAlgorithm:-RSA}") final String keyAlgorithm,
      @Named("${smartproxy.keyStoreManager.keyAlgorithmSize:-2048}") final int keyAlgorithmSize,
      @Named("${smartproxy.keyStoreManager.certificateValidity:-36500d}") final Time certificateValidity,
      @Named("${smartproxy.keyStoreManager.signatureAlgorithm:-SHA1WITHRSA}") final String signatureAlgorithm,
      @Named("${smartproxy.keyStoreManager.keyManagerAlgorithm:-DEFAULT}") final String keyManagerAlgorithm,
      @Named("${smartproxy.keyStoreManager.trustManagerAlgorithm:-DEFAULT}") final String trustManagerAlgorithm) {
    // Runs before setBaseDir, so files moved from the old location are already in the keystore
    // directory that the base directory then points to.
    maybeUpgrade(parent);
    setBaseDir(parent.getKeystoreDir());

    // DEV: Use hard-coded passwords
    setPrivateKeyStorePassword(PKSP);
    setTrustedKeyStorePassword(TKSP);
    setPrivateKeyPassword(PKP);

    // Each value comes from its @Named property expression, and the text after ":-" is used when
    // the property is unset, for example a key size of 2048 and a certificate validity of 36500d.
    setKeyStoreType(keyStoreType);
    setKeyAlgorithm(keyAlgorithm);
    setKeyAlgorithmSize(keyAlgorithmSize);
    setCertificateValidity(certificateValidity);
    setSignatureAlgorithm(signatureAlgorithm);
    setKeyManagerAlgorithm(keyManagerAlgorithm);
    setTrustManagerAlgorithm(trustManagerAlgorithm);
  }

  @TestAccessible
  public KeyStoreManagerConfigurationImpl(final File baseDir) {
    setBaseDir(baseDir);

    // DEV: Use hard-coded passwords
    setPrivateKeyStorePassword(PKSP);
    setTrustedKeyStorePassword(TKSP);
    setPrivateKeyPassword(PKP);
  }

  /**
   * Handles private.ks and trusted.ks separately, so one file can be moved while the other is left
   * where it is because its target already exists.
   */
  private void maybeUpgrade(final SmartProxyConfiguration parent) {
    File dir = new File(parent.getConfigurationDir(), "keystore");

    // private.ks
    maybeRename(dir, parent.getKeystoreDir(), "private.ks");

    // trusted.ks
    maybeRename(dir, parent.getKeystoreDir(), "trusted.ks");
  }

  private void maybeRename(final File sourceDir, final File targetDir, final String fileName) {
    File source = new File(sourceDir, fileName);
    if (source.exists()) {
      File target = new File(targetDir, fileName);
      // An existing target wins: the old file is left in place and only a warning is logged, so
      // this method never overwrites the current keystore.
      if (target.exists()) {
        log.warn("Detected old keystore location: {}, but new location already exists: {}; ignoring", source, target);
        return;
      }
      try {
        log.info("Upgrading smartproxy keystore file: {} to {}", source, target);
        // Creates the target's parent directory first, so the rename has a directory to move into.
        Files.mkdir(target.getParentFile());
        Files.rename(source, target);
      }
      catch (Exception e) {
        // The failure is logged and not rethrown, so the constructor goes on to set the base
        // directory and the other settings.
        log.error("Failed to rename file: {} to {}", source, target, e);
      }
    }
  }
}
