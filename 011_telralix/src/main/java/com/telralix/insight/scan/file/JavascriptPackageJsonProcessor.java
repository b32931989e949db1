package com.telralix.insight.scan.file;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import de.schlichtherle.truezip.file.TFile;

import java.io.UncheckedIOException;

/**
 * Reads the package.json of a JavaScript project.
 */
class JavascriptPackageJsonProcessor {

  /**
   * Reads the package.json in the directory of the given file.
   *
   * @return its name and version, or null when there is no readable package.json with both
   */
  JavascriptScannerResult readPackageJsonGivenSibling(final TFile file) {
    TFile packageJson = new TFile(file.getParentFile(), "package.json");
    if (!packageJson.isFile()) {
      return null;
    }
    try {
      JsonElement json = JsonParser.parseString(String.join("\n", FileUtils.readLines(packageJson)));
      if (!json.isJsonObject()) {
        return null;
      }
      JsonObject object = json.getAsJsonObject();
      if (!object.has("name") || !object.has("version")) {
        return null;
      }
      return new JavascriptScannerResult(object.get("name").getAsString(), object.get("version").getAsString());
    }
    catch (UncheckedIOException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
      return null;
    }
  }
}
