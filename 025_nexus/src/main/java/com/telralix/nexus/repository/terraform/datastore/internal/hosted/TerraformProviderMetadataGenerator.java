package com.telralix.nexus.repository.terraform.datastore.internal.hosted;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.terraform.internal.AssetKind;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformContentFacet;
import com.telralix.nexus.repository.terraform.internal.facets.TerraformSigningFacet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.stereotype.Component;

/**
 * Generates Terraform provider metadata files (SHA256SUMS, SHA256SUMS.sig, versions.json)
 */
@Component
@Named
@Singleton
public class TerraformProviderMetadataGenerator
{
  /**
   * Shared by every call on this singleton; the mapper is never reconfigured after construction,
   * so concurrent serialization from one instance is fine.
   */
  private static final Logger log = LoggerFactory.getLogger(TerraformProviderMetadataGenerator.class);

  /**
   * Default Jackson settings: LinkedHashMap key order is kept in the output, and null map values
   * are written as JSON null.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Generate all provider metadata files:
   * - SHA256SUMS (from full provider binary hash)
   * - SHA256SUMS.sig (signature of SHA256SUMS file)
   * - versions.json (list all versions with protocols and platforms)
   *
   * @param repository the Terraform repository
   * @param contentFacet the content facet to store assets
   * @param namespace the provider namespace
   * @param type the provider type
   * @param version the provider version
   * @param os the target operating system
   * @param architecture the target architecture
   * @param providerAsset the uploaded provider binary asset
   */
  public void generateProviderMetadata(
      final Repository repository,
      final TerraformContentFacet contentFacet,
      final String namespace,
      final String type,
      final String version,
      final String os,
      final String architecture,
      final FluentAsset providerAsset) throws IOException {

    // Order matters. The signature covers exactly the SHA256SUMS text returned by step 1. If
    // signing throws, the IOException propagates after SHA256SUMS is already stored and before
    // versions.json is rewritten.
    log.info("Generating provider metadata for {}/{} version {} ({}/{})",
             namespace, type, version, os, architecture);

    // 1. Generate SHA256SUMS from the uploaded provider binary's SHA256
    String shasumsContent = generateSHA256SUMS(
        contentFacet, namespace, type, version, os, architecture, providerAsset);

    // 2. Generate SHA256SUMS.sig (signature of SHA256SUMS file)
    generateSHA256SUMSSignature(
        repository, contentFacet, namespace, type, version, os, architecture, shasumsContent);

    // 3. Generate/update versions.json for this provider
    updateVersionsJson(repository, contentFacet, namespace, type);

    log.info("Successfully generated metadata for {}/{} version {}", namespace, type, version);
  }

  /**
   * Generate SHA256SUMS file from provider binary hash
   * Format: "<sha256>  <filename>\n"
   *
   * @return the generated SHA256SUMS content
   */
  private String generateSHA256SUMS(
      final TerraformContentFacet contentFacet,
      final String namespace,
      final String type,
      final String version,
      final String os,
      final String architecture,
      final FluentAsset providerAsset) throws IOException {

    // Get SHA256 hash from the provider binary asset
    String sha256Hash = providerAsset.blob()
        .map(blob -> blob.checksums().get(HashAlgorithm.SHA256.name()))
        .orElseThrow(() -> new IOException("SHA256 hash not found for provider binary"));

    // Construct the provider binary filename
    String filename = String.format("terraform-provider-%s_%s_%s_%s.zip",
                                   type, version, os, architecture);

    // Format: "<sha256>  <filename>\n"
    String shasumsContent = String.format("%s  %s\n", sha256Hash, filename);

    // Store SHA256SUMS asset
    String shasumsPath = String.format("/v1/providers/%s/%s/%s/download/%s/%s/SHA256SUMS",
                                      namespace, type, version, os, architecture);

    // Hash and filename are separated by two spaces, and the line ends with a newline. For type
    // "widget", version "1.2.0", os "linux", arch "amd64" the line is "<hash>
    // terraform-provider-widget_1.2.0_linux_amd64.zip\n". The filename comes from the parameters,
    // not from the stored asset. A missing blob or a missing SHA256 checksum leaves the Optional
    // empty, which causes the IOException above.
    StringPayload shasumsPayload = new StringPayload(shasumsContent, "text/plain");
    // The path is per os/architecture, so each platform gets its own single-line SHA256SUMS.
    contentFacet.put(shasumsPath, shasumsPayload, AssetKind.PROVIDER_SHA256);

    log.debug("Generated SHA256SUMS at: {}", shasumsPath);

    // The caller signs this exact string, so it must stay identical to what was stored.
    return shasumsContent;
  }

  /**
   * Generate SHA256SUMS.sig file by signing the SHA256SUMS content with GPG
   * The signature is stored as a binary PGP signature.
   *
   * @param repository the repository
   * @param contentFacet the content facet
   * @param namespace the provider namespace
   * @param type the provider type
   * @param version the provider version
   * @param os the target operating system
   * @param architecture the target architecture
   * @param shasumsContent the SHA256SUMS file content to sign
   * @throws IOException if signing fails or signing is not enabled
   */
  private void generateSHA256SUMSSignature(
      final Repository repository,
      final TerraformContentFacet contentFacet,
      final String namespace,
      final String type,
      final String version,
      final String os,
      final String architecture,
      final String shasumsContent) throws IOException {

    log.info("Generating SHA256SUMS.sig for {}/{} version {} ({}/{})",
             namespace, type, version, os, architecture);

    // A missing facet becomes null instead of throwing, so "no facet" and "signing disabled" both
    // reach the same IOException below.
    TerraformSigningFacet signingFacet = repository.optionalFacet(TerraformSigningFacet.class).orElse(null);
    log.info("Signing facet present: {}", (signingFacet != null));

    if (signingFacet != null && signingFacet.isSigningEnabled()) {
      // Sign with GPG
      log.info("GPG signing is enabled - signing SHA256SUMS content");
      // Raw signature bytes, stored unchanged as application/octet-stream.
      byte[] signature = signingFacet.signSHA256SUMS(shasumsContent);

      log.info("Generated GPG signature for provider {}/{} version {} ({}/{}) - signature size: {} bytes",
               namespace, type, version, os, architecture, signature.length);

      String sigPath = String.format("/v1/providers/%s/%s/%s/download/%s/%s/SHA256SUMS.sig",
                                    namespace, type, version, os, architecture);

      BytesPayload sigPayload = new BytesPayload(signature, "application/octet-stream");
      contentFacet.put(sigPath, sigPayload, AssetKind.PROVIDER_SHA256_SIG);

      log.info("Stored SHA256SUMS.sig at: {} (size: {} bytes)", sigPath, signature.length);
      // Required: without this return the success path would fall through to the throw.
      return;
    }

    // No signing facet or signing disabled - throw error
    throw new IOException("Signing facet not available or not enabled");
  }

  /**
   * Update versions.json file with current provider versions and supported platforms
   * Queries the repository for all existing versions and their platforms from asset metadata,
   * then generates/updates the versions.json file.
   *
   * @param repository the repository
   * @param contentFacet the content facet
   * @param namespace the provider namespace
   * @param type the provider type
   */
  private void updateVersionsJson(
      final Repository repository,
      final TerraformContentFacet contentFacet,
      final String namespace,
      final String type) throws IOException {

    // Unlike the SHA256SUMS files, versions.json is one file per namespace/type and covers all
    // versions and platforms.
    String versionsPath = String.format("/v1/providers/%s/%s/versions.json", namespace, type);

    // Build query to find all provider components
    String filterString = "namespace = #{filterParams.namespace} AND name = #{filterParams.name} AND kind = #{filterParams.kind}";
    // The keys must match the #{filterParams.*} placeholders in filterString.
    Map<String, Object> filterParams = new LinkedHashMap<>();
    filterParams.put("namespace", namespace);
    filterParams.put("name", type);
    filterParams.put("kind", AssetKind.PROVIDER.name());

    // Collect versions and their supported platforms from component + asset metadata
    Map<String, List<Map<String, String>>> versionPlatformsMap = new LinkedHashMap<>();

    // Reads components in pages of at most 1000, starting from the beginning (null
    // continuation token) and following continuation tokens until a short page.
    String continuationToken = null;
    do {
      var page = contentFacet.components()
          .byFilter(filterString, filterParams)
          .browse(1000, continuationToken);
      page.forEach(component -> {
          // Components sharing a version string are merged under one key.
          String version = component.version();

          // Iterate through component's assets to extract os/arch from metadata
          component.assets().forEach(asset -> {
            // Assets without a "terraform" attribute map, or lacking os or architecture,
            // contribute nothing. A version is therefore listed only if at least one of its assets
            // carries both values.
            var attributes = asset.attributes().child("terraform").backing();
            if (attributes != null) {
              String os = (String) attributes.get("os");
              String arch = (String) attributes.get("architecture");

              if (os != null && arch != null) {
                // This only ensures the list exists; the platform is added below.
                versionPlatformsMap.computeIfAbsent(version, k -> new ArrayList<>());

                Map<String, String> platform = new LinkedHashMap<>();
                platform.put("os", os);
                platform.put("arch", arch);

                // Add if not already present
                List<Map<String, String>> platforms = versionPlatformsMap.get(version);
                // Map.equals compares contents, so the same os/arch pair seen on several assets is
                // listed once.
                if (!platforms.contains(platform)) {
                  platforms.add(platform);
                }
              }
            }
          });
        });
      continuationToken = page.size() < 1000 ? null : page.nextContinuationToken();
    } while (continuationToken != null);

    // Generate versions.json structure
    // Sort versions for consistent output (lexicographic sorting)
    List<String> sortedVersions = new ArrayList<>(versionPlatformsMap.keySet());
    // Plain string order, not semantic order: "1.10.0" sorts before "1.9.0".
    sortedVersions.sort(String::compareTo);

    Map<String, Object> versionsData = new LinkedHashMap<>();
    // For namespace "ns" and type "widget" the id is "ns/widget".
    versionsData.put("id", namespace + "/" + type);

    List<Map<String, Object>> versionsList = sortedVersions.stream()
        .map(v -> {
          Map<String, Object> versionEntry = new LinkedHashMap<>();
          versionEntry.put("version", v);
          // Every version advertises protocol 5.0 only, whatever the uploaded binary supports.
          versionEntry.put("protocols", List.of("5.0"));
          versionEntry.put("platforms", versionPlatformsMap.get(v));
          return versionEntry;
        })
        .collect(Collectors.toList());

    versionsData.put("versions", versionsList);
    // Written as "warnings": null because the mapper includes nulls.
    versionsData.put("warnings", null);

    String jsonContent = objectMapper.writeValueAsString(versionsData);

    // Store versions.json
    StringPayload versionsPayload = new StringPayload(jsonContent, "application/json");
    // Rebuilt from the queried repository state on every upload rather than patched, so it
    // reflects whatever the query returned.
    contentFacet.put(versionsPath, versionsPayload, AssetKind.PROVIDER_VERSIONS);

    log.debug("Updated versions.json at: {} with {} versions", versionsPath, sortedVersions.size());
  }
}
