package com.telralix.nexus.repository.swift.internal.facet;

import com.telralix.nexus.repository.swift.internal.util.SwiftPackageMetadata;

import java.io.IOException;
import java.util.Optional;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * Facet for Swift content operations.
 *
 * Provides core Swift repository functionality by extending {@link ContentFacet}
 * with Swift-specific package storage capabilities.
 */
@Facet.Exposed
public interface SwiftContentFacet
        extends ContentFacet
{
  /**
   * Retrieves content from the repository by path.
   * 
   * @param path The path to the content, must not be null or empty
   * @return Optional containing the content if found, empty otherwise
   * @throws IOException if there is an issue reading from storage
   * @throws IllegalArgumentException if path is null or empty
   */
  Optional<Content> get(String path) throws IOException;

  /**
   * Stores content to the repository with the specified path.
   * 
   * <p>The asset kind is detected from the path.</p>
   * 
   * @param path The path where content should be stored, must not be null or empty
   * @param content The payload to store
   * @return The stored content
   * @throws IOException if there is an issue writing to storage
   * @throws IllegalArgumentException if path is null or empty
   */
  Content put(String path, Payload content) throws IOException;

  /**
   * Stores versioned Swift package content.
   * 
   * <p>Scope and name are normalized to lower case and the storage path is rebuilt
   * from them when scope, name and version are all present.</p>
   * 
   * @param path The storage path, must not be null or empty
   * @param scope The package scope, may be null
   * @param name The package name, must not be null or empty  
   * @param version The package version, must not be null or empty
   * @param tempBlob The package content blob, must not be null
   * @param packageMetadata The package metadata, may be null
   * @return The stored content
   * @throws IOException if there is an issue writing to storage
   * @throws IllegalArgumentException if any required parameter is null or empty
   */
  Content put(String path, String scope, String name, String version, 
      TempBlob tempBlob, SwiftPackageMetadata packageMetadata) throws IOException;
  
  /**
   * Stores versioned Swift package content and returns the FluentAsset object.
   * 
   * <p>This method provides access to the FluentAsset object for callers
   * that need to perform further FluentAsset operations.</p>
   * 
   * @param path The storage path, must not be null or empty
   * @param scope The package scope, may be null
   * @param name The package name, must not be null or empty  
   * @param version The package version, must not be null or empty
   * @param tempBlob The package content blob, must not be null
   * @param packageMetadata The package metadata, may be null
   * @return The FluentAsset object for the stored content
   * @throws IOException if there is an issue writing to storage
   * @throws IllegalArgumentException if any required parameter is null or empty
   */
  FluentAsset putAndGetAsset(String path, String scope, String name, String version, 
      TempBlob tempBlob, SwiftPackageMetadata packageMetadata) throws IOException;

  /**
   * Deletes content from the repository by path.
   * 
   * @param path The path to the content to delete, must not be null or empty
   * @return true if content was deleted, false if not found
   * @throws IOException if there is an issue removing from storage
   * @throws IllegalArgumentException if path is null or empty
   */
  boolean delete(String path) throws IOException;

  /**
   * Creates a temporary blob from the payload.
   * 
   * @param payload The payload to process, must not be null
   * @return Temporary blob holding the payload
   */
  TempBlob getTempBlob(Payload payload);

  /**
   * Gets the configured write policy for this repository.
   * 
   * @return the configured write policy
   */
  WritePolicy getConfiguredWritePolicy();
}
