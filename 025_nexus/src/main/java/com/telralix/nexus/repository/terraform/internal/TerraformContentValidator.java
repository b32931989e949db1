package com.telralix.nexus.repository.terraform.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.terraform.internal.constants.TerraformConstants;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.plexus.util.StringUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.mime.MimeRulesSource;
import org.sonatype.nexus.repository.InvalidContentException;
import org.sonatype.nexus.repository.mime.ContentValidator;
import org.sonatype.nexus.repository.mime.DefaultContentValidator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Wraps DefaultContentValidator. Type detection is always delegated to it; in strict mode the
 * detected type must also be allowed for the kind of file the name indicates.
 */
@Component
@Qualifier("terraform")
@Singleton
public class TerraformContentValidator
    extends ComponentSupport
    implements ContentValidator
{
  private final DefaultContentValidator defaultContentValidator;


  @Inject
  public TerraformContentValidator(final DefaultContentValidator defaultContentValidator) {
    this.defaultContentValidator = Preconditions.checkNotNull(defaultContentValidator);
  }

  @Nonnull
  @Override
  public String determineContentType(
      final boolean strictContentTypeValidation,
      final InputStreamSupplier contentSupplier,
      @Nullable final MimeRulesSource mimeRulesSource,
      @Nullable final String contentName,
      @Nullable final String declaredContentType) throws IOException
  {
    log.info("TerraformContentValidator.determineContentType() called for: {} (strict={}, declaredType={})",
        contentName, strictContentTypeValidation, declaredContentType);
    log.trace("Determining content type for: {} with declaredContentType: {}", contentName, declaredContentType);
    
    // Special handling for checksum files that should be treated as text
    String effectiveContentName = adjustContentNameForValidation(contentName);
    
    String detectedType = defaultContentValidator.determineContentType(
        strictContentTypeValidation, contentSupplier, mimeRulesSource, effectiveContentName, declaredContentType);

    // In non-strict mode the detected type is returned without any Terraform check.
    if (strictContentTypeValidation) {
      validateTerraformContent(contentName, detectedType);
    }

    return detectedType;
  }

  @Nullable
  private String adjustContentNameForValidation(@Nullable final String contentName) {
    if (contentName == null) {
      return null;
    }
    
    // Terraform checksum files should be treated as text, not octet-stream
    // Append .txt extension so the validator treats them as text content
    if (contentName.endsWith("SHA256SUMS") || contentName.endsWith("SHA256SUMS.sig")) {
      return contentName + ".txt";
    }
    
    return contentName;
  }

  private void validateTerraformContent(@Nullable final String contentName, final String detectedType) throws InvalidContentException {
    if (contentName == null) {
      return;
    }
    
    // Validate module packages
    if (isModulePackage(contentName)) {
      validateModulePackageContent(contentName, detectedType);
    }
    // Validate provider packages
    else if (isProviderPackage(contentName)) {
      validateProviderPackageContent(contentName, detectedType);
    }
    // Validate metadata files
    else if (isMetadataFile(contentName)) {
      validateMetadataContent(contentName, detectedType);
    }
    // Validate checksum files
    else if (isChecksumFile(contentName)) {
      validateChecksumContent(contentName, detectedType);
    }
  }

  private boolean isModulePackage(@Nonnull final String contentName) {
    // The extension match here is case-sensitive, unlike validateModuleFilename, which lowercases
    // first.
    return contentName.contains("/modules/") &&
           TerraformConstants.VALID_MODULE_EXTENSIONS.stream().anyMatch(contentName::endsWith);
  }

  private boolean isProviderPackage(@Nonnull final String contentName) {
    return contentName.contains("/providers/") &&
           (contentName.endsWith(".zip") || 
            contentName.endsWith(".tar.gz") ||
            contentName.endsWith(".tgz"));
  }

  private boolean isMetadataFile(@Nonnull final String contentName) {
    // Any name containing "/versions" counts, including "/versions.json", and so does any ".json"
    // name.
    return contentName.endsWith(".json") ||
           contentName.contains("/versions") ||
           contentName.contains("/.well-known/");
  }

  private boolean isChecksumFile(@Nonnull final String contentName) {
    return contentName.endsWith("SHA256SUMS") ||
           contentName.endsWith("SHA256SUMS.sig");
  }

  private void validateModulePackageContent(@Nonnull final String contentName, final String detectedType) throws InvalidContentException {
    // Accept zip, gzip, tgz, bzip2 and xz formats for modules
    if (!"application/zip".equals(detectedType) &&
        !"application/gzip".equals(detectedType) &&
        !"application/x-gzip".equals(detectedType) &&
        !"application/x-tgz".equals(detectedType) &&
        !"application/x-bzip2".equals(detectedType) &&
        !"application/x-xz".equals(detectedType)) {
      throw new InvalidContentException(String.format(
          "Invalid Terraform module package content type: expected %s, %s, %s, %s, %s or %s but got %s for %s",
          "application/zip", "application/gzip", "application/x-gzip", "application/x-tgz",
          "application/x-bzip2", "application/x-xz", detectedType, contentName));
    }
  }

  private void validateProviderPackageContent(@Nonnull final String contentName, final String detectedType) throws InvalidContentException {
    // Provider packages should be zip or gzip archives
    if (!"application/zip".equals(detectedType) &&
        !"application/gzip".equals(detectedType) &&
        !"application/x-gzip".equals(detectedType)) {
      throw new InvalidContentException(String.format(
          "Invalid Terraform provider package content type: expected %s, %s or %s but got %s for %s",
          "application/zip", "application/gzip", "application/x-gzip", detectedType, contentName));
    }
  }

  private void validateMetadataContent(@Nonnull final String contentName, final String detectedType) throws InvalidContentException {
    // Metadata files should be JSON or plain text
    if (!"application/json".equals(detectedType) &&
        !"text/plain".equals(detectedType)) {
      throw new InvalidContentException(String.format(
          "Invalid Terraform metadata content type: expected %s or %s but got %s for %s",
          "application/json", "text/plain", detectedType, contentName));
    }
  }

  private void validateChecksumContent(@Nonnull final String contentName, final String detectedType) throws InvalidContentException {
    // Checksum files should be plain text or octet-stream
    if (!"text/plain".equals(detectedType) &&
        !"application/octet-stream".equals(detectedType)) {
      throw new InvalidContentException(String.format(
          "Invalid Terraform checksum file content type: expected %s or %s but got %s for %s",
          "text/plain", "application/octet-stream", detectedType, contentName));
    }
  }

  /**
   * Validates a module filename.
   * @param filename the module filename
   * @throws InvalidContentException if the filename is invalid
   */
  public void validateModuleFilename(@Nullable final String filename) throws InvalidContentException {
    // A whitespace-only name counts as empty.
    if (filename == null || filename.trim().isEmpty()) {
      throw new InvalidContentException("Module filename cannot be null or empty");
    }

    // Check for path traversal attempts
    if (filename.contains("..") || filename.contains("/") || filename.contains("\\")) {
      throw new InvalidContentException(
          String.format("Invalid filename: path traversal attempt detected in '%s'", filename));
    }

    // Check for valid extensions
    String lowerFilename = filename.toLowerCase();
    // The name is lowercased first, so "MOD.ZIP" is accepted.
    boolean hasValidExtension = TerraformConstants.VALID_MODULE_EXTENSIONS.stream()
        .anyMatch(lowerFilename::endsWith);

    if (!hasValidExtension) {
      throw new InvalidContentException(
          String.format("Invalid module file extension. Allowed formats: %s. Received: %s", 
              String.join(", ", TerraformConstants.VALID_MODULE_EXTENSIONS), filename));
    }
  }

  /**
   * Validates all fields of a module upload.
   * @param namespace the module namespace
   * @param name the module name
   * @param provider the target provider
   * @param version the module version
   * @param filename the module filename
   * @throws InvalidContentException if any field is invalid
   */
  public void validateModuleUpload(
      @Nullable final String namespace,
      @Nullable final String name,
      @Nullable final String provider,
      @Nullable final String version,
      @Nullable final String filename) throws InvalidContentException {

    // Use existing namespace validation
    validateNamespace(namespace);
    
    // Validate name and provider using pattern validation
    validatePathComponent(name, "name");
    validatePathComponent(provider, "provider");
    // Fields are checked in order and the first failure throws, so namespace errors are reported
    // before name, provider, version or filename errors.
    validateVersion(version);
    validateModuleFilename(filename);
  }

  // Semantic version pattern
  private static final Pattern SEMVER_PATTERN = Pattern.compile(
      "^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(?:-((?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*)(?:\\.(?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*))*))?(?:\\+([0-9a-zA-Z-]+(?:\\.[0-9a-zA-Z-]+)*))?$"
  );

  // Provider filename pattern: terraform-provider-{NAME}_{VERSION}_{OS}_{ARCH}.zip
  private static final Pattern PROVIDER_FILENAME_PATTERN = Pattern.compile(
      "^terraform-provider-([^_]+)_([^_]+)_([^_]+)_([^_]+)\\.zip$"
  );

  /**
   * Validates an operating system identifier.
   * @param os the operating system identifier
   * @throws InvalidContentException if the operating system is invalid
   */
  public void validateOs(@Nullable final String os) throws InvalidContentException {
    if (os == null || os.trim().isEmpty()) {
      throw new InvalidContentException("Operating system cannot be null or empty");
    }

    // Membership is exact and case-sensitive, and trimming is used only for the blank check, so "
    // linux" or "Linux" is rejected.
    if (!TerraformConstants.VALID_OS.contains(os)) {
      throw new InvalidContentException(
          String.format("Invalid operating system '%s'. Valid values are: %s", 
              os, String.join(", ", TerraformConstants.VALID_OS)));
    }
  }

  /**
   * Validates an architecture identifier.
   * @param arch the architecture identifier
   * @throws InvalidContentException if the architecture is invalid
   */
  public void validateArchitecture(@Nullable final String arch) throws InvalidContentException {
    if (arch == null || arch.trim().isEmpty()) {
      throw new InvalidContentException("Architecture cannot be null or empty");
    }

    // Exact, case-sensitive membership, as for the OS.
    if (!TerraformConstants.VALID_ARCH.contains(arch)) {
      throw new InvalidContentException(
          String.format("Invalid architecture '%s'. Valid values are: %s", 
              arch, String.join(", ", TerraformConstants.VALID_ARCH)));
    }
  }

  /**
   * Validates a semantic version string.
   * @param version the version string
   * @throws InvalidContentException if the version is invalid
   */
  public void validateVersion(@Nullable final String version) throws InvalidContentException {
    if (version == null || version.trim().isEmpty()) {
      throw new InvalidContentException("Version cannot be null or empty");
    }

    // Leading zeros are rejected ("01.0.0"), a "v" prefix is rejected, and pre-release and build
    // parts are allowed, e.g. "1.0.0-rc.1+b5".
    if (!SEMVER_PATTERN.matcher(version).matches()) {
      throw new InvalidContentException(
          String.format("Invalid version '%s'. Version must follow semantic versioning (e.g., 1.0.0)", version));
    }
  }


  /**
   * Validates path components (name, provider) with the same rules as namespace.
   * @param value the path component value
   * @param fieldName the field name for error messages
   * @throws InvalidContentException if the path component is invalid
   */
  public void validatePathComponent(@Nullable final String value, @Nonnull final String fieldName) throws InvalidContentException {
    // A single character such as "a" is allowed, and "a-b" is allowed. "-a", "a-", "a_b" and "a.b"
    // are rejected. A null or blank value always throws, and null is shown as "" in the message.
    if (StringUtils.isNotBlank(value) && value.matches("^[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?$")) {
      return;
    }
    throw new InvalidContentException(String.format(
        "Invalid %s \"%s\": must contain only letters, digits, and dashes, and may not use leading or trailing dashes",
        fieldName, value == null ? "" : value));
  }

  /**
   * Validates a namespace.
   * @param namespace the namespace
   * @throws InvalidContentException if the namespace is invalid
   */
  public void validateNamespace(@Nullable final String namespace) throws InvalidContentException {
    // This throws on null or blank, so the length() call below always has a value. 64 characters
    // are allowed and 65 are rejected.
    validatePathComponent(namespace, "namespace");
    if (namespace.length() > TerraformConstants.MAX_NAMESPACE_LENGTH) {
      throw new InvalidContentException(String.format(
          "Invalid namespace \"%s\": length must not exceed %d characters (current length: %d)",
          namespace, TerraformConstants.MAX_NAMESPACE_LENGTH, namespace.length()));
    }
  }

  /**
   * Validates a provider filename format.
   * @param filename the provider filename
   * @param expectedType the expected provider type
   * @param expectedVersion the expected version
   * @param expectedOs the expected OS
   * @param expectedArch the expected architecture
   * @throws InvalidContentException if the filename is invalid
   */
  public void validateProviderFilename(@Nullable final String filename, 
                                       @Nonnull final String expectedType,
                                       @Nonnull final String expectedVersion,
                                       @Nonnull final String expectedOs,
                                       @Nonnull final String expectedArch) throws InvalidContentException {
    // Only emptiness, separators or "..", and the ".zip" suffix (case-insensitive) are enforced
    // here.
    if (filename == null || filename.trim().isEmpty()) {
      throw new InvalidContentException("Filename cannot be null or empty");
    }

    // Check for path traversal attempts
    if (filename.contains("..") || filename.contains("/") || filename.contains("\\")) {
      throw new InvalidContentException(
          String.format("Invalid filename: path traversal attempt detected in '%s'", filename));
    }

    // Check for the .zip extension
    if (!filename.toLowerCase().endsWith(".zip")) {
      throw new InvalidContentException(
          String.format("Provider binary must be a .zip file. Received: %s", filename));
    }
  }

  /**
   * Validates all fields of a provider upload.
   * @param namespace the provider namespace
   * @param type the provider type/name
   * @param version the provider version
   * @param os the operating system
   * @param arch the architecture
   * @param filename the provider binary filename
   * @throws InvalidContentException if any field is invalid
   */
  public void validateProviderUpload(
      @Nullable final String namespace,
      @Nullable final String type,
      @Nullable final String version,
      @Nullable final String os,
      @Nullable final String arch,
      @Nullable final String filename) throws InvalidContentException {

    // Use existing namespace validation
    validateNamespace(namespace);

    // Validate type/name
    validatePathComponent(type, "type");

    // Validate version using existing method
    validateVersion(version);

    // Validate OS using existing method
    validateOs(os);

    // Validate architecture using existing method
    validateArchitecture(arch);

    // Validate filename with provider-specific checks
    validateProviderFilename(filename, type, version, os, arch);
  }
}
