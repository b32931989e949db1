/*
 * Checks that S3SimpleClient stores an uploaded file under bucket, prefix, date segment, context
 * and file name on a local S3 server. It also checks that start rejects a blank bucket before any
 * upload is tried.
 */
package com.telralix.nexus.common.logging.s3;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.s3.S3StandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Ships a log file to a bucket of the S3 stand-in on this machine.
 */
class S3SimpleClientTest
{
  @TempDir
  Path dir;

  @Test
  void uploadsTheFileUnderPrefixDateAndContext() throws Exception {
    // The logs directory under the server root matches the bucket name passed to the properties.
    Files.createDirectories(dir.resolve("s3/logs"));
    Path file = Files.writeString(dir.resolve("nexus.log"), "started");
    // Port 0 asks for any free port, and endpoint() then gives the address the client is pointed
    // at.
    S3StandIn s3 = S3StandIn.start(dir.resolve("s3"), 0);
    try {
      S3SimpleClient client = new S3SimpleClient(new S3LoggingProperties("logs", "node-1/", "key", "secret", null,
          "us-east-1", s3.endpoint(), 2, true));
      client.start();

      client.upload("server/", "2040/01/01/", file.toFile());

      // The key is the prefix node-1/, then the date segment, then the context server/, then the
      // file name. Each part brings its own trailing slash, so they join with no added separator.
      assertEquals("started", Files.readString(dir.resolve("s3/logs/node-1/2040/01/01/server/nexus.log")));
    }
    finally {
      s3.stop();
    }
  }

  @Test
  void aBucketIsRequired() {
    S3SimpleClient client = new S3SimpleClient(new S3LoggingProperties("", null, null, null, null, null, null, 1,
        false));

    // A blank bucket fails at start, not at construction, so the properties can be built with
    // nulls.
    assertThrows(IllegalArgumentException.class, client::start);
  }
}
