/*
 * Route patterns for the root index, package manifests and zip archives; the zip file name may be
 * empty.
 */
package com.telralix.nexus.repository.composer.internal;

public final class ComposerPaths
{
  public static final String PATH_PACKAGES = "/packages.json";

  public static final String PATH_MANIFEST = "/p2/{vendor:.+}/{package:.+}.json";

  public static final String PATH_ZIP = "/{vendor:.+}/{package:.+}/{version:.+}/{name:.*}.zip";
}
