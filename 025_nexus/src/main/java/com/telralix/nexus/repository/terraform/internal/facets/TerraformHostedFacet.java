package com.telralix.nexus.repository.terraform.internal.facets;

import java.io.IOException;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

/**
 * Hosted Facet for Terraform repositories.
 */
@Facet.Exposed
public interface TerraformHostedFacet extends Facet
{
  /**
   * Put module to blob store.
   */
  FluentAsset putModule(
      String namespace,
      String name,
      String provider,
      String version,
      String filename,
      Payload payload) throws IOException;

  /**
   * Put provider to blob store.
   */
  FluentAsset putProvider(
      String namespace,
      String name,
      String version,
      String os,
      String arch,
      Payload payload) throws IOException;

  /**
   * Get module from the repository.
   */
  Content getModule(
      String namespace,
      String name,
      String provider,
      String version,
      String filename) throws IOException;

  /**
   * Get provider from the repository.
   */
  Content getProvider(
      String namespace,
      String name,
      String version,
      String os,
      String arch,
      String filename) throws IOException;

  /**
     * Get all module versions from the repository
     */
    Content getModuleVersions(String namespace, String name, String provider) throws IOException;

    /**
     * Get specific module version metadata from the repository
     */
    Content getModuleVersionMetadata(String namespace, String name, String provider, String version) throws IOException;

    /**
     * Get all provider versions from the repository
     */
    Content getProviderVersions(String namespace, String name) throws IOException;

    /**
     * Get specific provider version metadata from the repository
     */
    Content getProviderMetadata(String namespace, String name, String version) throws IOException;
}
