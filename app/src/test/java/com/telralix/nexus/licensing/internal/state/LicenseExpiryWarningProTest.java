package com.telralix.nexus.licensing.internal.state;

import java.nio.file.Path;
import java.util.Map;

import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The licence expiry warning of the professional edition's UI state, in a server started with the professional
 * edition behind the licence check: with no licence health check to run, the warning is off.
 */
class LicenseExpiryWarningProTest
{
  @TempDir
  Path dataDir;

  @Test
  void withoutTheLicenceHealthCheckTheWarningIsOff() throws Exception {
    try (TestServer server = TestServer.start(dataDir, true)) {
      Map<String, Object> state = server.context().getBean(LicenseExpiryWarningStateContributor.class).getState();

      LicenseExpiryWarningXO warning = (LicenseExpiryWarningXO) state.get("licenseExpiryWarning");
      assertFalse(warning.isEnabled());
      assertEquals("Unable to check license status", warning.getMessage());
    }
  }
}
