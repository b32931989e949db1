package com.telralix.nexus.scm.api.model;

import java.net.URI;

/**
 * Parses the parts of a {@link ProjectUrl} from a URI. Some URLs are not strictly-conformant with
 * "namespace/project" or "host/namespace/project" or "host:port/namespace/project" patterns - implementations cater
 * for these variances to allow these to be adapted.
 */
public interface ProjectUrlParser
{
  String parseScheme(URI url);

  String parseHost(URI url);

  int parsePort(URI url);

  String parseContext(URI url);

  String parseNamespace(URI url);

  String parseProject(URI url);

  /**
   * Returns path segment i; BaseProjectUrlParser asks for 1 as the namespace and 2 as the project.
   */
  String getPathPart(URI url, int i);
}
