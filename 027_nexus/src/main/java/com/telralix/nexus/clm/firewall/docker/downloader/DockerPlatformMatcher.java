package com.telralix.nexus.clm.firewall.docker.downloader;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to extract platform from Docker User-Agent and match against manifest platforms.
 */
public class DockerPlatformMatcher
{
  private static final Logger log = LoggerFactory.getLogger(DockerPlatformMatcher.class);
  
  /**
   * Captures stop at the first character that is not a letter or digit (the arch capture also
   * allows '_' and '-', as in "x86_64"), e.g. "docker/24 os/linux
   * arch/arm64" gives "linux" and "arm64".
   */
  private static final Pattern OS_PATTERN = Pattern.compile("os/([a-zA-Z0-9]+)");
  private static final Pattern ARCH_PATTERN = Pattern.compile("arch/([a-zA-Z0-9_-]+)");
  
  /**
   * Keys are lower-case because lookups lower-case their input first. Each canonical manifest name
   * also maps to itself, so already-normalized input comes back unchanged.
   */
  private static final Map<String, String> ARCH_ALIASES = ImmutableMap.<String, String>builder()
      .put("aarch64", "arm64")
      .put("arm64", "arm64")
      .put("arm64v8", "arm64")
      .put("armv8", "arm64")
      .put("x86_64", "amd64")
      .put("x86-64", "amd64")
      .put("x64", "amd64")
      .put("amd64", "amd64")
      .put("i386", "386")
      .put("i686", "386")
      .put("x86", "386")
      .put("386", "386")
      .put("armv7l", "arm")
      .put("armv7", "arm")
      .put("armv6l", "arm")
      .put("armv6", "arm")
      .put("armv5", "arm")
      .put("armhf", "arm")
      .put("arm", "arm")
      .put("ppc64le", "ppc64le")
      .put("s390x", "s390x")
      .put("riscv64", "riscv64")
      .build();
  
  /**
   * Normalize architecture name to Docker manifest format.
   */
  @VisibleForTesting
  static String normalizeArchitecture(final String architecture) {
    // Null or empty input gives null, which extractPlatformFromUserAgent treats as no platform.
    if (StringUtils.isEmpty(architecture)) {
      return null;
    }
    // Names not in the alias table pass through lower-cased, e.g. "MIPS64" becomes "mips64".
    return ARCH_ALIASES.getOrDefault(architecture.toLowerCase(), architecture.toLowerCase());
  }
  
  /**
   * Find the best matching manifest digest from the list of manifests in the OCI/Docker image index.
   * Uses User-Agent platform information to select the appropriate architecture-specific manifest.
   *
   * @param manifests List of manifest descriptors from the image index
   * @param userAgent User-Agent header string containing platform information
   * @return The digest of the best matching manifest, or null if no match found
   */
  public static String findBestManifestDigest(
      final List<Map<String, Object>> manifests,
      final String userAgent)
  {
    final PlatformInfo platformInfo = extractPlatformFromUserAgent(userAgent);
    return findBestManifestDigest(manifests, platformInfo);
  }
  
  /**
   * Extract platform information from Docker User-Agent header.
   * Expected format: "docker/2x os/linux arch/arm64"
   *
   * @param userAgent User-Agent header string
   * @return PlatformInfo containing os and arch, or null if not found
   */
  @VisibleForTesting
  static PlatformInfo extractPlatformFromUserAgent(final String userAgent) {
    if (StringUtils.isEmpty(userAgent)) {
      return null;
    }
    
    String os = null;
    String architecture = null;
    
    Matcher osMatcher = OS_PATTERN.matcher(userAgent);
    // Only the first "os/" token counts; later ones are ignored.
    if (osMatcher.find()) {
      os = osMatcher.group(1);
    }
    
    Matcher archMatcher = ARCH_PATTERN.matcher(userAgent);
    if (archMatcher.find()) {
      architecture = normalizeArchitecture(archMatcher.group(1));
    }
    
    // Partial information counts as none, so the caller falls back to the first manifest.
    if (os != null && architecture != null) {
      log.debug("Extracted platform from User-Agent: os={}, arch={}", os, architecture);
      return new PlatformInfo(os, architecture);
    }
    
    log.warn("Could not extract complete platform info from User-Agent: {}", userAgent);
    return null;
  }
  
  private static String findBestManifestDigest(
      final List<Map<String, Object>> manifests,
      final PlatformInfo platformInfo)
  {
    if (CollectionUtils.isEmpty(manifests)) {
      log.warn("Unable to find manifests to match with platform.");
      return null;
    }
    
    // Read before the platform check so that both fallback paths return the same digest. This is
    // null when the first entry has no digest.
    String firstManifestDigest = manifests.get(0).get("digest") != null ? 
        manifests.get(0).get("digest").toString() : null;
    
    if (platformInfo == null) {
      log.warn("Unable to find requesting platform. Using first manifest.");
      return firstManifestDigest;
    }
    
    // List order decides ties: the first entry whose platform matches wins.
    for (Map<String, Object> manifestEntry : manifests) {
      Map<String, Object> platform = (Map<String, Object>) manifestEntry.get("platform");
      // Entries without a platform object can never match and are skipped.
      if (platform != null) {
        String manifestOs = (String) platform.get("os");
        String manifestArch = (String) platform.get("architecture");
        
        if (platformInfo.matches(manifestOs, manifestArch)) {
          String manifestDigest = manifestEntry.get("digest").toString();
          log.debug("Found matching manifest digest {} for platform os={}, arch={}", 
              manifestDigest, manifestOs, manifestArch);
          return manifestDigest;
        }
      }
    }
    
    log.warn("No matching manifest found for platform {}. Using first manifest.", platformInfo);
    return firstManifestDigest;
  }
  
  /**
   * Internal record to hold platform information.
   */
  record PlatformInfo(String os, String architecture) {
    /**
     * Only the manifest side is normalized here; this record's architecture is already normalized
     * by extractPlatformFromUserAgent. OS is compared case-insensitively, with no aliases.
     */
    boolean matches(final String manifestOs, final String manifestArch) {
      if (manifestOs == null || manifestArch == null) {
        return false;
      }
      String normalizedManifestArch = normalizeArchitecture(manifestArch);
      return os.equalsIgnoreCase(manifestOs) && 
             architecture.equalsIgnoreCase(normalizedManifestArch);
    }
  }
}
