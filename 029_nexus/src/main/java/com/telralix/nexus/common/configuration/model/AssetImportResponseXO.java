package com.telralix.nexus.common.configuration.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Response object containing the result of importing a single asset
 */
public class AssetImportResponseXO
{
  private String assetId;

  private String path;

  private String repository;

  private String componentId;

  /**
   * The 'Z' is literal text in the pattern, not a zone offset. The string is only true UTC when
   * the formatter's time zone is UTC.
   */
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
  private Date importTimestamp;

  private ImportStatus status;

  /**
   * This is null unless successWithWarnings filled it.
   */
  @Nullable
  private List<String> warnings;

  /**
   * This holds the failure message, or the skip reason for SKIPPED_ALREADY_EXISTS. It is null on
   * success.
   */
  @Nullable
  private String errorMessage;

  /**
   * Status of the asset import operation
   */
  public enum ImportStatus
  {
    /** Asset imported successfully */
    SUCCESS,

    /** Asset imported with warnings */
    SUCCESS_WITH_WARNINGS,

    /** Asset already exists and was skipped */
    SKIPPED_ALREADY_EXISTS,

    /** Import failed */
    FAILED
  }

  /**
   * Asset ID
   */
  public String getAssetId() {
    return assetId;
  }

  /**
   * Asset ID
   */
  public void setAssetId(final String assetId) {
    this.assetId = assetId;
  }

  /**
   * Path of imported asset in the repository
   */
  public String getPath() {
    return path;
  }

  /**
   * Path of imported asset in the repository
   */
  public void setPath(final String path) {
    this.path = path;
  }

  /**
   * Target repository name
   */
  public String getRepository() {
    return repository;
  }

  /**
   * Target repository name
   */
  public void setRepository(final String repository) {
    this.repository = repository;
  }

  /**
   * Component ID
   */
  public String getComponentId() {
    return componentId;
  }

  /**
   * Component ID
   */
  public void setComponentId(final String componentId) {
    this.componentId = componentId;
  }

  /**
   * Timestamp when the asset was imported
   */
  public Date getImportTimestamp() {
    return importTimestamp;
  }

  /**
   * Timestamp when the asset was imported
   */
  public void setImportTimestamp(final Date importTimestamp) {
    this.importTimestamp = importTimestamp;
  }

  /**
   * Status of the import operation
   */
  public ImportStatus getStatus() {
    return status;
  }

  /**
   * Status of the import operation
   */
  public void setStatus(final ImportStatus status) {
    this.status = status;
  }

  /**
   * List of warning messages
   */
  @Nullable
  public List<String> getWarnings() {
    return warnings;
  }

  /**
   * List of warning messages
   */
  public void setWarnings(@Nullable final List<String> warnings) {
    this.warnings = warnings;
  }

  /**
   * Error message if the import failed, or the reason if it was skipped
   */
  @Nullable
  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * Error message if the import failed, or the reason if it was skipped
   */
  public void setErrorMessage(@Nullable final String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /**
   * Factory method for creating a successful response
   */
  public static AssetImportResponseXO success(
      final String assetId,
      final String path,
      final String repository,
      final String componentId)
  {
    AssetImportResponseXO response = new AssetImportResponseXO();
    response.setAssetId(assetId);
    response.setPath(path);
    response.setRepository(repository);
    response.setComponentId(componentId);
    response.setStatus(ImportStatus.SUCCESS);
    // The timestamp is taken when this response object is built.
    response.setImportTimestamp(new Date());
    return response;
  }

  /**
   * Factory method for creating a response with warnings
   */
  public static AssetImportResponseXO successWithWarnings(
      final String assetId,
      final String path,
      final String repository,
      final String componentId,
      final List<String> warnings)
  {
    // Reuses success so the ids, path and timestamp get filled, then overrides the status. The
    // warnings list is stored by reference.
    AssetImportResponseXO response = success(assetId, path, repository, componentId);
    response.setStatus(ImportStatus.SUCCESS_WITH_WARNINGS);
    response.setWarnings(warnings);
    return response;
  }

  /**
   * Factory method for creating a response for skipped assets
   *
   * @param path Asset path that was skipped
   * @param repository Target repository name
   * @param reason Human-readable reason for skipping
   * @return Response with SKIPPED_ALREADY_EXISTS status
   */
  public static AssetImportResponseXO skipped(
      final String path,
      final String repository,
      final String reason)
  {
    // A skipped response has no assetId or componentId. The reason goes into errorMessage, so a
    // non-null errorMessage does not by itself mean failure.
    AssetImportResponseXO response = new AssetImportResponseXO();
    response.setPath(path);
    response.setRepository(repository);
    response.setStatus(ImportStatus.SKIPPED_ALREADY_EXISTS);
    response.setImportTimestamp(new Date());
    response.setErrorMessage(reason);
    return response;
  }

  /**
   * Factory method for creating a failure response
   */
  public static AssetImportResponseXO failure(
      final String path,
      final String repository,
      final String errorMessage)
  {
    // Like skipped, this leaves assetId and componentId null.
    AssetImportResponseXO response = new AssetImportResponseXO();
    response.setPath(path);
    response.setRepository(repository);
    response.setStatus(ImportStatus.FAILED);
    response.setImportTimestamp(new Date());
    response.setErrorMessage(errorMessage);
    return response;
  }
}
