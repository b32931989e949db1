package com.telralix.nexus.repository.terraform.internal.constants;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Terraform format constants.
 */
public class TerraformConstants
{
  // Archive extension constants
  public static final String ZIP_EXTENSION = ".zip";
  /**
   * Suffixes overlap: "mod.tar.gz" ends with both ".tar.gz" and ".gz", and "mod.tar.tbz2" ends
   * with both ".tar.tbz2" and ".tbz2". A suffix check against VALID_MODULE_EXTENSIONS accepts
   * either way.
   */
  public static final String TAR_GZ_EXTENSION = ".tar.gz";
  public static final String TGZ_EXTENSION = ".tgz";
  public static final String GZ_EXTENSION = ".gz";
  public static final String TAR_BZ2_EXTENSION = ".tar.bz2";
  public static final String BZ2_EXTENSION = ".bz2";
  public static final String TBZ2_EXTENSION = ".tbz2";
  public static final String TAR_TBZ2_EXTENSION = ".tar.tbz2";
  public static final String TAR_XZ_EXTENSION = ".tar.xz";
  public static final String XZ_EXTENSION = ".xz";
  public static final String TXZ_EXTENSION = ".txz";

  // File extension constants
  public static final String JSON_EXTENSION = ".json";
  /**
   * These are whole file names, not suffixes like the extension constants above.
   */
  public static final String SHA256SUMS_FILE = "SHA256SUMS";
  public static final String SHA256SUMS_SIG_FILE = "SHA256SUMS.sig";

  public static final String TF_EXTENSION = ".tf";

  // Maximum archive scan entries to process
  public static final int MAX_ARCHIVE_SCAN_ENTRIES = 100;

  // TAR extension constant
  public static final String TAR_EXTENSION = ".tar";

  // Max Module file size limit in bytes
    public static final long MAX_MODULE_SIZE = 100 * 1024 * 1024; // 100MB

  // Component coordinate constants
  public static final String NAMESPACE = "namespace";
  public static final String NAME = "name";
  public static final String PROVIDER = "provider";
  public static final String VERSION = "version";
  public static final String FILENAME = "filename";
  public static final String UPLOAD_TYPE = "uploadType";
  public static final String TYPE = "type";
  public static final String OS = "os";
  public static final String ARCHITECTURE = "architecture";

  // Component type constants
  public static final String UPLOAD_TYPE_MODULE = "module";
  /**
   * Same value as the PROVIDER coordinate key. A bare string compare against "provider" cannot
   * tell an upload type from a coordinate name.
   */
  public static final String UPLOAD_TYPE_PROVIDER = "provider";

  // Field group names for UI display
  public static final String FIELD_GROUP_NAME = "Module Coordinates";
  public static final String FIELD_GROUP_PROVIDER = "Provider Coordinates";

  // Repository names and formats
  public static final String TERRAFORM_HOSTED = "terraform-hosted";
  /**
   * Also used as the Spring qualifier for format-specific beans such as the cleanup policy
   * configuration. Changing it changes which beans are picked for this format.
   */
  public static final String TERRAFORM_FORMAT = "terraform";

  // Metrics
  public static final String METRICS_PREFIX = "terraform.";
  public static final String BYTES_UPLOADED_BY_FORMAT = "bytes_uploaded_by_format";
  public static final String BYTES_DOWNLOADED_BY_FORMAT = "bytes_downloaded_by_format";

  // Terraform Registry API path constants
  public static final String MODULES_PATH = "/v1/modules/";
  public static final String PROVIDERS_PATH = "/v1/providers/";

  // Attribute keys for token handling
  public static final String PATH_TOKEN_ATTRIBUTE = "pathToken";
  public static final String DECRYPTED_TOKEN_ATTRIBUTE = "decryptedToken";
  public static final String CLEANED_PATH_ATTRIBUTE = "cleanedPath";
  public static final Integer MINIMUM_TOKEN_LENGTH = 40;

  // Valid operating systems
  public static final Set<String> VALID_OS = ImmutableSet.of(
      "darwin", "freebsd", "linux", "openbsd", "solaris", "windows"
  );

  // Valid architectures
  public static final Set<String> VALID_ARCH = ImmutableSet.of(
      "386", "amd64", "arm", "arm64"
  );

  // Valid module archive extensions
  public static final Set<String> VALID_MODULE_EXTENSIONS = ImmutableSet.of(
      ZIP_EXTENSION,
      TAR_GZ_EXTENSION,
      TGZ_EXTENSION,
      GZ_EXTENSION,
      TAR_BZ2_EXTENSION,
      BZ2_EXTENSION,
      TBZ2_EXTENSION,
      TAR_TBZ2_EXTENSION,
      TAR_XZ_EXTENSION,
      XZ_EXTENSION,
      TXZ_EXTENSION
  );

  // Path templates for routing and retrieval
  public static final String MODULE_PATH = "/v1/modules/%s/%s/%s/%s/%s";
  /**
   * Six %s placeholders, so String.format needs at least six arguments in order. Too few throws
   * MissingFormatArgumentException, and extra ones are silently ignored.
   */
  public static final String PROVIDER_PATH = "/v1/providers/%s/%s/%s/download/%s/%s/%s";

  // Virtual path templates for metadata and API compliance
  public static final String MODULE_VERSIONS_PATH = "/v1/modules/%s/%s/%s/versions.json";
  /**
   * Virtual paths: versions.json and index.json are served as metadata under the same prefixes as
   * real modules and providers.
   */
  public static final String MODULE_VERSION_METADATA_PATH = "/v1/modules/%s/%s/%s/%s/index.json";
  public static final String PROVIDER_VERSIONS_PATH = "/v1/providers/%s/%s/versions.json";
  public static final String PROVIDER_METADATA_PATH = "/v1/providers/%s/%s/%s/index.json";

  // Semantic version pattern with optional prerelease and build parts
  // Matches versions like: 1.0.0-beta, 1.0.0-rc.1, 1.0.0-alpha.2
  public static final Pattern SEMANTIC_VERSION_PATTERN = Pattern.compile(
      "\\d+\\.\\d+\\.\\d+(-[\\w.]+)?(\\+[\\w.]+)?");

  // JSON field names and content types
  public static final String MODULES = "modules";
  public static final String VERSIONS = "versions";
  public static final String APPLICATION_SLASH_JSON = "application/json";

  // JSON field constants
  public static final String JSON_FIELD_SOURCE = "source";
  public static final String JSON_FIELD_VERSION = "version";
  public static final String JSON_FIELD_ID = "id";
  public static final String JSON_FIELD_PLATFORMS = "platforms";
  public static final String JSON_FIELD_WARNINGS = "warnings";

  // Maximum wait timeout (5 minutes)
  public static final long WAIT_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

  // Virtual metadata path constants
  public static final String PATH_PREFIX = "/";
  public static final String NOT_FOUND_CACHE_KEY_PREFIX = "notfound:";

  // Additional content types for archive validation
  public static final String APPLICATION_X_GZIP = "application/x-gzip";
  public static final String APPLICATION_X_TGZ = "application/x-tgz";
  public static final String APPLICATION_X_BZIP2 = "application/x-bzip2";
  public static final String APPLICATION_X_XZ = "application/x-xz";

  // Namespace validation
  public static final String VALID_NAMESPACE_PATTERN = "^[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?$";
  /**
   * VALID_NAMESPACE_PATTERN accepts "a" and "my-org" but rejects "-org" and "org-". It sets no
   * upper length, which is why this limit is checked separately.
   */
  public static final int MAX_NAMESPACE_LENGTH = 64;
}
