package com.telralix.insight.scan.file;

/**
 * Name and version of a JavaScript project as its package.json declares them.
 */
class JavascriptScannerResult {
  private final String name;

  private final String version;

  JavascriptScannerResult(final String name, final String version) {
    this.name = name;
    this.version = version;
  }

  String getName() {
    return name;
  }

  String getVersion() {
    return version;
  }
}
