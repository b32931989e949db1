/*
 * Runs YarnLockFileReader on a yarn v1 lock file and parses the JSON tree it returns. The root
 * takes name and version from a sibling package.json, but only when one was written. Its
 * dependencies array holds each lock entry as packageId and version, with that entry's own
 * dependencies nested inside it. Entries without a version line do not appear.
 */
package com.telralix.insight.scan.file;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class YarnLockFileReaderTest {

  @TempDir
  Path dir;

  private static final String LOCK = "# yarn lockfile v1\n\n"
      + "\"@babel/core@^7.0.0\", \"@babel/core@^7.1.0\":\n"
      + "  version \"7.4.5\"\n"
      + "  resolved \"https://registry.yarnpkg.com/@babel/core/-/core-7.4.5.tgz\"\n"
      + "  dependencies:\n"
      + "    semver \"^5.6.0\"\n"
      + "\n"
      + "semver@^5.6.0:\n"
      + "  version \"5.7.2\"\n"
      + "  dependencies:\n"
      + "    \"@babel/core\" \"^7.1.0\"\n"
      + "\n"
      + "broken@^1.0.0:\n"
      + "  resolved \"https://example.invalid/broken.tgz\"\n";

  /**
   * Writes package.json only when asked, so the same lock is read both with and without project
   * data.
   */
  private JsonObject read(final boolean withPackageJson) throws IOException {
    if (withPackageJson) {
      Files.writeString(dir.resolve("package.json"), "{\"name\":\"app\",\"version\":\"1.2.3\"}");
    }
    Path lock = Files.write(dir.resolve("yarn.lock"), LOCK.getBytes(StandardCharsets.UTF_8));
    // The reader returns a JSON string; parsing it here fails the test if the string is not an
    // object.
    return JsonParser.parseString(new YarnLockFileReader().read(new TFile(lock.toFile()))).getAsJsonObject();
  }

  @Test
  void readsTreeAndProjectFromPackageJson() throws IOException {
    JsonObject json = read(true);

    assertEquals("app", json.get("name").getAsString());
    assertEquals("1.2.3", json.get("version").getAsString());
    JsonArray top = json.getAsJsonArray("dependencies");
    // Two top-level entries remain, @babel/core and semver; the versionless broken entry is not
    // counted.
    assertEquals(2, top.size());
    JsonObject core = top.get(0).getAsJsonObject();
    assertEquals("@babel/core", core.get("packageId").getAsString());
    assertEquals("7.4.5", core.get("version").getAsString());
    JsonObject semver = core.getAsJsonArray("dependencies").get(0).getAsJsonObject();
    assertEquals("5.7.2", semver.get("version").getAsString());
    // semver depends back on @babel/core: the cycle ends there
    assertEquals("@babel/core", semver.getAsJsonArray("dependencies").get(0).getAsJsonObject().get("packageId").getAsString());
  }

  @Test
  void entriesWithoutVersionAreDroppedAndProjectIsOptional() throws IOException {
    JsonObject json = read(false);

    assertFalse(json.has("name"));
    assertFalse(json.toString().contains("broken"));
  }
}
