/*
 * Checks on one server that a POST to the recovery-mode REST resource turns recovery mode on and a
 * DELETE turns it off, that the internal UI reports it enabled, and that while it is on the
 * service refuses a named operation with an IllegalStateException whose message starts with that
 * name, accepting it once mode is off.
 */
package com.telralix.nexus.recovery;

import java.nio.file.Path;

import com.telralix.nexus.tags.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.scheduling.RecoveryModeService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecoveryModeTest
{
  @TempDir
  Path dataDir;

  @Test
  void recoveryModeIsSwitchedOnAndOffOverRest() throws Exception {
    try (TestServer server = TestServer.start(dataDir, false)) {
      RecoveryModeService service = server.context().getBean(RecoveryModeService.class);
      // The bean must be this package's implementation class.
      assertInstanceOf(RecoveryModeServiceImpl.class, service);

      assertEquals(204, server.send(server.rest("/v1/recovery-mode").POST(TestServer.body(""))).statusCode());
      assertTrue(server.json(server.rest("/internal/ui/recovery-mode")).get("enabled").asBoolean());
      IllegalStateException blocked =
          assertThrows(IllegalStateException.class, () -> service.ensureNotInRecoveryMode("Compact blob store"));
      assertTrue(blocked.getMessage().startsWith("Compact blob store cannot execute"));

      assertEquals(204, server.send(server.rest("/v1/recovery-mode").DELETE()).statusCode());
      assertFalse(service.isRecoveryMode());
      // Returning normally here is the check that the operation is allowed again.
      service.ensureNotInRecoveryMode("Compact blob store");
    }
  }
}
