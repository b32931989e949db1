/*
 * Copies the source server's trusted certificates, delivered as PEM strings, into the local trust
 * store. Fingerprints of the certificates already present are collected first. Each incoming
 * certificate is decoded and fingerprinted, then imported only if that fingerprint is new, with
 * the fingerprint also used as the import alias. Keystore and certificate errors are rethrown
 * unchecked out of ingest.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.ssl.CertificateUtil;
import org.sonatype.nexus.ssl.KeystoreException;
import org.sonatype.nexus.ssl.TrustStore;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier(TrustStoreIngester.NAME)
@Singleton
public class TrustStoreIngester
  extends ConfigurationIngesterSupport
{
  private static final Logger log = LoggerFactory.getLogger(TrustStoreIngester.class);

  public static final String NAME = "security.trust";

  @VisibleForTesting
  public interface TrustStoreEndpoint extends Endpoint<List<String>> {}

  private final TrustStore trustStore;

  @Inject
  public TrustStoreIngester(@Lazy final TrustStore trustStore) {
    this.trustStore = checkNotNull(trustStore);
  }

  @Override
  public void ingest() {
    List<String> certPems = get(TrustStoreEndpoint.class, (endpoint, token) -> endpoint.get(NAME, token));

    try {
      // Get existing certificates to check for duplicates
      Collection<Certificate> existingCerts = trustStore.getTrustedCertificates();
      // The set also grows as certificates are imported, so a certificate listed twice in the
      // input is imported once and then counted once as skipped.
      Set<String> existingFingerprints = new HashSet<>();
      for (Certificate cert : existingCerts) {
        existingFingerprints.add(CertificateUtil.calculateFingerprint(cert));
      }

      int importedCount = 0;
      int skippedCount = 0;

      for (String certPem : certPems) {
        // A PEM string that fails to decode throws CertificateException and stops the loop;
        // certificates imported before it stay in the trust store.
        Certificate cert = CertificateUtil.decodePEMFormattedCertificate(certPem);
        String fingerprint = CertificateUtil.calculateFingerprint(cert);

        if (existingFingerprints.contains(fingerprint)) {
          log.debug("Certificate with fingerprint {} already exists, skipping", fingerprint);
          skippedCount++;
        } else {
          trustStore.importTrustCertificate(cert, fingerprint);
          existingFingerprints.add(fingerprint);
          importedCount++;
        }
      }

      // With an empty input both counts stay zero and nothing is logged at info level.
      if (importedCount > 0 || skippedCount > 0) {
        log.info("Certificate import completed: {} imported, {} skipped (already exist)",
            importedCount, skippedCount);
      }
    }
    catch (KeystoreException | CertificateException e) {
      throw new RuntimeException(e);
    }
  }
}
