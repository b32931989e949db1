/*
 * Declares the operations a hosted Swift repository facet exposes: get and delete content by path,
 * store an uploaded file under scope, name, version and filename, and return a package's version
 * list or one version's metadata.
 */
package com.telralix.nexus.repository.swift.internal.facet;

import java.io.IOException;
import java.util.Optional;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

@Facet.Exposed
public interface SwiftHostedFacet extends Facet {
    Optional<Content> get(String path) throws IOException;
    boolean delete(String path) throws IOException;
    Content put(String scope, String name, String version, String filename, Payload payload) throws IOException;
    Content getVersionList(String scope, String name) throws IOException;
    Content getMetadata(String scope, String name, String version) throws IOException;
}
