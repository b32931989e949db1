package com.telralix.nexus.firewall;

import java.nio.file.Path;
import java.util.Map;

import javax.validation.ConstraintViolationException;

import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.capability.CapabilityRegistry;
import org.sonatype.nexus.common.stateguard.StateGuard;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.internal.ConfigurationData;
import org.sonatype.nexus.validation.ConstraintViolationFactory;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The remove-quarantined-versions check with the capability registry of the running server, which holds no
 * firewall capability.
 */
class PccsConfigurationValidationHelperTest
{
  @TempDir
  static Path dataDir;

  private static TestServer server;

  private static PccsConfigurationValidationHelper helper;

  @BeforeAll
  static void start() throws Exception {
    server = TestServer.start(dataDir, false);
    helper = new PccsConfigurationValidationHelper("npm", server.context().getBean(CapabilityRegistry.class),
        server.context().getBean(ConstraintViolationFactory.class));
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @Test
  void removingQuarantinedVersionsNeedsTheFirewallServer() {
    Configuration configuration = configuration(true);

    ConstraintViolationException refused = assertThrows(ConstraintViolationException.class,
        () -> helper.validate(configuration, new StateGuard(() -> "STARTED")));

    assertEquals("attributes.npm.removeQuarantinedVersions",
        refused.getConstraintViolations().iterator().next().getPropertyPath().toString());
    assertDoesNotThrow(() -> helper.validate(configuration, new StateGuard(() -> "NEW")));
    assertFalse(helper.canEnablePccs("npm-proxy"));
  }

  @Test
  void aRepositoryNotRemovingQuarantinedVersionsNeedsNoFirewallServer() {
    assertDoesNotThrow(() -> helper.validate(configuration(false), new StateGuard(() -> "STARTED")));
  }

  private static Configuration configuration(final boolean removeQuarantinedVersions) {
    ConfigurationData configuration = new ConfigurationData();
    configuration.setRepositoryName("npm-proxy");
    configuration.setAttributes(new java.util.HashMap<>(Map.of("npm",
        new java.util.HashMap<>(Map.<String, Object>of("removeQuarantinedVersions", removeQuarantinedVersions)))));
    return configuration;
  }
}
