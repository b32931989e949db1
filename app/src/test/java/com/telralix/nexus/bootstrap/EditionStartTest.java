/*
 * Checks which edition the server comes up as. Without a licence, NexusServer.start yields the
 * community edition with its licence verifier and repository validator, and no
 * ProRepositoryConfigurationValidator bean. With nexus.loadAsCE set, the bootstrap context's
 * ProfessionalNexusEdition is inactive. Passing that edition explicitly to NexusServer.start still
 * yields edition "PRO" with a required but invalid licence and the pro validator. The port and
 * data-dir system properties set once in settings apply to all three tests.
 */
package com.telralix.nexus.bootstrap;

import java.nio.file.Path;

import com.telralix.nexus.bootstrap.community.CommunityLicenseFeatureVerifier;
import com.telralix.nexus.bootstrap.entrypoint.edition.pro.ProfessionalNexusEdition;
import com.telralix.nexus.common.configuration.validation.RepositoryConfigurationValidator;
import com.telralix.nexus.configuration.CommunityRepositoryConfigurationValidator;
import com.telralix.nexus.configuration.ProRepositoryConfigurationValidator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.bootstrap.NexusServer;
import org.sonatype.nexus.bootstrap.entrypoint.edition.NexusEditionSelector;
import org.sonatype.nexus.common.app.ApplicationLicense;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EditionStartTest
{
  /**
   * Static so the static settings method can read it; all three tests share the one data
   * directory.
   */
  @TempDir
  static Path dataDir;

  @BeforeAll
  static void settings() {
    // Port 0 and the data directory are passed to the server through system properties, so they
    // must be set before any NexusServer call.
    System.setProperty("nexus.http.port", "0");
    System.setProperty("nexus.data.dir", dataDir.toString());
  }

  @Test
  void startsAsCommunityWithoutLicence() throws Exception {
    try (NexusServer server = NexusServer.start()) {
      ApplicationContext context = server.getContext();
      assertEquals("nexus-community-edition", context.getBean(NexusEditionSelector.class).getCurrent().getId());
      assertEquals("COMMUNITY", context.getBean(ApplicationVersion.class).getEdition());
      assertFalse(context.getBean(ApplicationLicense.class).isInstalled());
      assertInstanceOf(CommunityLicenseFeatureVerifier.class, context.getBean(LicenseFeatureVerifier.class));
      assertInstanceOf(CommunityRepositoryConfigurationValidator.class,
          context.getBean(RepositoryConfigurationValidator.class));
      assertTrue(context.getBeansOfType(ProRepositoryConfigurationValidator.class).isEmpty());
    }
  }

  @Test
  void loadAsCommunityLeavesTheProfessionalEditionOff() throws Exception {
    // Set before bootstrapContext reads it and cleared in finally, so the other tests in the same
    // JVM never see it.
    System.setProperty("nexus.loadAsCE", "true");
    try (AnnotationConfigApplicationContext bootstrap = NexusServer.bootstrapContext()) {
      assertFalse(bootstrap.getBean(ProfessionalNexusEdition.class).isActive());
    }
    finally {
      System.clearProperty("nexus.loadAsCE");
    }
  }

  @Test
  void professionalEditionBehindTheLicenceCheck() throws Exception {
    AnnotationConfigApplicationContext bootstrap = NexusServer.bootstrapContext();
    ProfessionalNexusEdition pro = bootstrap.getBean(ProfessionalNexusEdition.class);
    // The professional edition is inactive here as well, without nexus.loadAsCE.
    assertFalse(pro.isActive());
    // test code puts the professional edition into the main context's Environment
    try (NexusServer server = NexusServer.start(bootstrap, pro)) {
      ApplicationContext context = server.getContext();
      assertEquals("PRO", context.getBean(ApplicationVersion.class).getEdition());
      ApplicationLicense license = context.getBean(ApplicationLicense.class);
      // The licence is required but not valid, because the PRO edition was forced while no licence
      // is installed.
      assertTrue(license.isRequired());
      assertFalse(license.isValid());
      assertInstanceOf(ProRepositoryConfigurationValidator.class,
          context.getBean(RepositoryConfigurationValidator.class));
    }
  }
}
