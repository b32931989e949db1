/*
 * Builds Nexus TokenMatcher route patterns for a Terraform registry layout, each by appending a
 * fixed segment template to the caller's content path prefix. Each module and provider route comes
 * in two forms: one with a leading {token} segment and one without it. Apart from that segment,
 * the two forms use identical templates. A fresh matcher is created on every call and no state is
 * shared. Several templates fit the same paths; for example, a package path ending in sha256sums
 * fits both the package and the shasums templates, so which handler receives it depends on the
 * order in which the caller tries the matchers.
 */
package com.telralix.nexus.repository.terraform.internal;

import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

public final class TerraformPaths {

  /**
   * These three constants are absolute paths with no prefix, and none of the factory methods in
   * this class uses them.
   */
  public static final String AVAILABLE_RESOURCES = "/.well-known/terraform.json";

  public static final String MODULES_PATH = "/v1/modules";

  public static final String PROVIDER_PATH = "/v1/providers";

  private TerraformPaths() {
    // not to be instantiated
  }

  /**
   * Matches only when the last segment is the literal download, so this route is narrower than the
   * {fileName} route with the same shape.
   */
  public static Matcher getModuleMatcherWithToken(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + "/{token}/{namespace}/{name}/{provider}/{version}/download");
  }

  /**
   * {fileName} takes any final segment, so a path ending in /download fits this template as well
   * as the download template, with fileName bound to "download".
   */
  public static Matcher getModuleByFileNameMatcherWithToken(final String contentPathPrefix) {
    return new TokenMatcher(
        contentPathPrefix + "/{token}/{namespace}/{name}/{provider}/{version}/{fileName}");
  }

  public static Matcher getModuleVersionsMatcherWithToken(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + "/{token}/{namespace}/{name}/{provider}/versions");
  }

  /**
   * Has no trailing literal, so any path with the prefix and five further segments fits it.
   */
  public static Matcher getModuleVersionMetadataMatcherWithToken(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + "/{token}/{namespace}/{name}/{provider}/{version}");
  }

  public static Matcher getProviderMatcherWithToken(final String contentPathPrefix) {
    return new TokenMatcher(
        contentPathPrefix + "/{token}/{namespace}/{type}/{version}/download/{os}/{arch}");
  }

  public static Matcher getProviderVersionsMatcherWithToken(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + "/{token}/{namespace}/{type}/versions");
  }

  /**
   * {filename} takes any final segment, including the SHA256SUMS and .sig names accepted by the
   * two matchers below.
   */
  public static Matcher getProviderPackageMatcherWithToken(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + "/{token}/{namespace}/{type}/{version}/download/{os}/{arch}/{filename}");
  }

  /**
   * The final segment is either a bare sha256sums or a prefixed form, matched case-insensitively:
   * for example terraform-provider-aws_5.1.0_SHA256SUMS and
   * terraform-provider-x_1.2.3-beta1_sha256sums both fit, but a two-part version such as _1.2_
   * does not.
   */
  public static Matcher getProviderShasumsMatcherWithToken(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + 
        "/{token}/{namespace}/{type}/{version}/download/{os}/{arch}/{shasumsFile:(?i)(terraform-provider-[^/]+_[0-9]+\\.[0-9]+\\.[0-9]+(-[a-z0-9]+)?_)?sha256sums}");
  }

  /**
   * Accepts the same optional prefix as the shasums file, then sha256sums, an optional extra
   * dotted alphanumeric part, and .sig; for example, sha256sums.sig and
   * x_1.0.0_sha256sums.abc123.sig both fit.
   */
  public static Matcher getProviderShasumsSignatureMatcherWithToken(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + 
        "/{token}/{namespace}/{type}/{version}/download/{os}/{arch}/{signatureFile:(?i)(terraform-provider-[^/]+_[0-9]+\\.[0-9]+\\.[0-9]+(-[a-z0-9]+)?_)?sha256sums(\\.[a-z0-9]+)?\\.sig}");
  }

  public static Matcher getProviderMetadataMatcherWithToken(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + "/{token}/{namespace}/{type}/{version}");
  }

  /**
   * The untokened templates below mirror the tokened ones above, minus the {token} segment.
   */
  public static Matcher getModuleMatcher(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + "/{namespace}/{name}/{provider}/{version}/download");
  }

  public static Matcher getModuleByFileNameMatcher(final String contentPathPrefix) {
    return new TokenMatcher(
        contentPathPrefix + "/{namespace}/{name}/{provider}/{version}/{fileName}");
  }

  public static Matcher getModuleVersionsMatcher(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + "/{namespace}/{name}/{provider}/versions");
  }

  public static Matcher getProviderMatcher(final String contentPathPrefix) {
    return new TokenMatcher(
        contentPathPrefix + "/{namespace}/{type}/{version}/download/{os}/{arch}");
  }

  public static Matcher getProviderVersionsMatcher(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + "/{namespace}/{type}/versions");
  }

  public static Matcher getProviderPackageMatcher(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + "/{namespace}/{type}/{version}/download/{os}/{arch}/{filename}");
  }

  public static Matcher getProviderShasumsMatcher(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + 
        "/{namespace}/{type}/{version}/download/{os}/{arch}/{shasumsFile:(?i)(terraform-provider-[^/]+_[0-9]+\\.[0-9]+\\.[0-9]+(-[a-z0-9]+)?_)?sha256sums}");
  }

  public static Matcher getProviderShasumsSignatureMatcher(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + 
        "/{namespace}/{type}/{version}/download/{os}/{arch}/{signatureFile:(?i)(terraform-provider-[^/]+_[0-9]+\\.[0-9]+\\.[0-9]+(-[a-z0-9]+)?_)?sha256sums(\\.[a-z0-9]+)?\\.sig}");
  }

  public static Matcher getProviderMetadataMatcher(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + "/{namespace}/{type}/{version}");
  }

  /**
   * Has the same shape as the tokened provider metadata and versions templates, with four segments
   * after the prefix, so under a shared prefix only the matching order separates them.
   */
  public static Matcher getModuleVersionMetadataMatcher(final String contentPathPrefix) {
    return new TokenMatcher(contentPathPrefix + "/{namespace}/{name}/{provider}/{version}");
  }
}
