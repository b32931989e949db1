/*
 * Exports the trust store's certificates as PEM strings into a "certificate_list" configuration
 * section and imports such a section back into the trust store. Import decodes each entry as an
 * encrypted value, decodes the PEM, and compares its fingerprint against a set built once from the
 * current store. It adds only certificates whose fingerprint is not yet in that set. It returns a
 * status for each processed entry. Failures on single entries are recorded and the loop goes on,
 * while a failure to read the store ends the import with one failed status.
 */
package com.telralix.nexus.ssl.plugin.configuration.source;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.common.configuration.ConfigurationEncryption;
import com.telralix.nexus.ssl.plugin.configuration.model.CertificateListConfigurationXO;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.naming.InvalidNameException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.configuration.model.ApplyStatusXO;
import org.sonatype.nexus.configuration.model.ConfigurationXO;
import org.sonatype.nexus.configuration.model.InstanceConfigurationXO;
import org.sonatype.nexus.configuration.source.AbstractConfigurationSource;
import org.sonatype.nexus.crypto.secrets.Secret;
import org.sonatype.nexus.ssl.CertificateUtil;
import org.sonatype.nexus.ssl.KeystoreException;
import org.sonatype.nexus.ssl.TrustStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Configuration source for exporting and importing truststore certificates.
 *
 * Exports all certificates in PEM format and imports them with fingerprint-based deduplication.
 * Certificate values are decrypted during import.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(pro = true, community = true)
public class CertificateListConfigurationSource
    extends AbstractConfigurationSource
{
  private static final Logger log = LoggerFactory.getLogger(CertificateListConfigurationSource.class);

  /**
   * Namespace handed to the configuration encryption when each imported entry is turned into a
   * secret.
   */
  private static final String CERTIFICATE_NAMESPACE = "certificate";

  private final TrustStore trustStore;

  private final ConfigurationEncryption configurationEncryption;

  /**
   * Both dependencies are required: requireNonNull fails at construction rather than on first use;
   * the trust store is injected lazily.
   */
  @Autowired
  public CertificateListConfigurationSource(
      @Lazy final TrustStore trustStore,
      final ConfigurationEncryption configurationEncryption)
  {
    this.trustStore = Objects.requireNonNull(trustStore);
    this.configurationEncryption = Objects.requireNonNull(configurationEncryption);
  }

  @Override
  protected List<ApplyStatusXO> doApplyToInstance(final InstanceConfigurationXO instanceConfigurationXO) {
    // Looks the section up by the same id that getConfigurationTypeId returns; the cast expects
    // that id to map to CertificateListConfigurationXO.
    CertificateListConfigurationXO certificateConfiguration =
        (CertificateListConfigurationXO) instanceConfigurationXO.getConfigurationXO("certificate_list");

    // A missing section or a null list imports nothing and yields no statuses, leaving the trust
    // store untouched.
    if (certificateConfiguration == null || certificateConfiguration.getCertificateConfigurationsXOs() == null) {
      log.debug("No certificate configuration to import");
      return Collections.emptyList();
    }

    try {
      Collection<Certificate> existingCerts = trustStore.getTrustedCertificates();
      // Fingerprints of existing certificates are computed once, so each incoming certificate is
      // checked by a set lookup rather than by rescanning the store.
      Set<String> existingFingerprints = buildFingerprintSet(existingCerts);

      return importCertificates(certificateConfiguration.getCertificateConfigurationsXOs(), existingFingerprints);
    }
    catch (KeystoreException | CertificateException e) {
      String message = " - Failed to access trust store: " + e.getMessage();
      log.error("Certificate import failed: {}", message, e);
      return List.of(getFailedStatus(message));
    }
  }

  /**
   * One existing certificate whose fingerprint cannot be computed throws and fails the whole set,
   * so no partial set is returned.
   */
  private Set<String> buildFingerprintSet(final Collection<Certificate> certificates)
      throws KeystoreException, CertificateException
  {
    Set<String> fingerprints = new HashSet<>();
    for (Certificate cert : certificates) {
      fingerprints.add(CertificateUtil.calculateFingerprint(cert));
    }
    return fingerprints;
  }

  @Override
  public void applyToExport(final InstanceConfigurationXO instanceConfigurationXO) {
    try {
      Collection<Certificate> certificates = trustStore.getTrustedCertificates();

      // With an empty store no section is added, so the export holds no certificate_list entry.
      if (certificates.isEmpty()) {
        log.debug("No certificates to export");
        return;
      }

      List<String> certPems = exportCertificatesToPEM(certificates);

      // If every certificate failed to serialize, the section is likewise left out.
      if (!certPems.isEmpty()) {
        CertificateListConfigurationXO xo = new CertificateListConfigurationXO(certPems);
        instanceConfigurationXO.addConfigurationXO(xo);
        log.info("Exported {} certificate(s)", certPems.size());
      }
    }
    catch (KeystoreException e) {
      // A store error is only logged; the export carries on without this section.
      log.error("Failed to export certificates", e);
    }
  }

  @Override
  public String getConfigurationTypeId() {
    return "certificate_list";
  }

  @Override
  public Class<? extends ConfigurationXO> getConfigurationXOType() {
    return CertificateListConfigurationXO.class;
  }

  /**
   * Imports certificates with fingerprint-based deduplication.
   * Decrypts each certificate and checks fingerprint before import to avoid duplicates.
   */
  private List<ApplyStatusXO> importCertificates(
      final List<String> encryptedCerts,
      final Set<String> existingFingerprints)
  {
    // Holds one status per entry, except entries that fail to decrypt, which are skipped without
    // one. For example, entries [undecryptable, already present, new] yield two statuses: not
    // applied, then applied.
    List<ApplyStatusXO> statuses = new ArrayList<>();

    for (String encryptedCert : encryptedCerts) {
      try {
        String certPem = decryptCertificate(encryptedCert);
        if (certPem == null) {
          continue; // decryption failed, already logged
        }

        Certificate cert = CertificateUtil.decodePEMFormattedCertificate(certPem);
        String fingerprint = CertificateUtil.calculateFingerprint(cert);
        String certName = getCertificateName(cert);

        if (existingFingerprints.contains(fingerprint)) {
          log.debug("Certificate {} (fingerprint: {}) already exists, skipping", certName, fingerprint);
          statuses.add(getNotAppliedStatus(
              String.format(" - Certificate %s already exists (fingerprint: %s)", certName, fingerprint)));
          continue;
        }

        trustStore.importTrustCertificate(cert, fingerprint);
        // Recording the new fingerprint makes a second copy of the same certificate later in this
        // list be reported as already existing instead of imported twice.
        existingFingerprints.add(fingerprint);

        log.info("Certificate {} imported successfully", certName);
        statuses.add(getAppliedStatus(String.format(" - Certificate %s imported successfully", certName)));
      }
      catch (Exception e) {
        log.warn("Failed to process certificate: {}", e.getMessage(), e);
        statuses.add(getFailedStatus(String.format(" - Failed to process certificate: %s", e.getMessage())));
      }
    }

    return statuses;
  }

  /**
   * Picks a display name in this order: subject CN, then the full subject DN, then a
   * fingerprint-based label, then a fixed fallback. Certificates that are not X.509 go straight to
   * the fingerprint label.
   */
  private String getCertificateName(final Certificate cert) {
    try {
      if (cert instanceof X509Certificate) {
        X509Certificate x509Cert = (X509Certificate) cert;
        Map<String, String> subjectRdns = CertificateUtil.getSubjectRdns(x509Cert);

        String cn = subjectRdns.get("CN");
        // An empty CN is treated like a missing one and falls through to the full distinguished
        // name.
        if (cn != null && !cn.isEmpty()) {
          return cn;
        }

        return x509Cert.getSubjectX500Principal().getName();
      }
    }
    catch (InvalidNameException e) {
      log.debug("Failed to extract certificate name", e);
    }

    // Also reached when reading the subject name fails, so a name is always returned.
    try {
      return "certificate with fingerprint " + CertificateUtil.calculateFingerprint(cert);
    }
    catch (CertificateException e) {
      return "unknown certificate";
    }
  }

  /**
   * Decrypts an encrypted certificate value.
   */
  private String decryptCertificate(final String encryptedCert) {
    // A null secret means the value could not be decoded; returning null lets the caller skip the
    // entry with only a log line.
    Secret secret = configurationEncryption.encryptedToSecret(CERTIFICATE_NAMESPACE, encryptedCert);
    if (secret == null) {
      log.warn("Failed to decrypt certificate - migration cipher password may be incorrect");
      return null;
    }
    char[] certPemChars = secret.decrypt();
    // Builds the PEM text from the decrypted characters.
    return new String(certPemChars);
  }

  /**
   * Exports certificates to PEM format, skipping any that fail to serialize.
   */
  private List<String> exportCertificatesToPEM(final Collection<Certificate> certificates) {
    // Output keeps the collection's iteration order; a certificate that fails to serialize is
    // dropped and does not stop the rest.
    List<String> certPems = new ArrayList<>();

    for (Certificate cert : certificates) {
      try {
        String certPem = CertificateUtil.serializeCertificateInPEM(cert);
        certPems.add(certPem);
      }
      catch (Exception e) {
        log.warn("Failed to export certificate, skipping", e);
      }
    }

    return certPems;
  }
}
