/*
 * Holds the attribute keys used to store Terraform asset metadata. The extractor sets asset_kind,
 * name and version on every asset, and adds namespace, provider, os and architecture only when the
 * parsed path supplies them.
 */
package com.telralix.nexus.repository.terraform.internal;

public final class TerraformAttributes
{
  public static final String P_ASSET_KIND = "asset_kind";

  public static final String P_NAMESPACE = "namespace";

  public static final String P_NAME = "name";

  public static final String P_VERSION = "version";

  public static final String P_PROVIDER = "provider";

  /**
   * The constant is named P_SYSTEM, but the stored key is "os", the same key the asset descriptor
   * exposes.
   */
  public static final String P_SYSTEM = "os";

  public static final String P_ARCHITECTURE = "architecture";

  public static final String P_DESCRIPTION = "description";

  public static final String P_SOURCE = "source";

  public static final String P_PUBLISHED_AT = "published_at";

  public static final String P_DOWNLOADS = "downloads";

  public static final String P_SHASUM = "shasum";

  public static final String P_SIGNING_KEYS = "signing_keys";

  public static final String P_SHASUMS_SIGNATURE = "shasums_signature";

  public static final String P_SHASUMS_URL = "shasums_url";

  /**
   * A private constructor keeps this class a holder of constants only.
   */
  private TerraformAttributes() {
  }
}
