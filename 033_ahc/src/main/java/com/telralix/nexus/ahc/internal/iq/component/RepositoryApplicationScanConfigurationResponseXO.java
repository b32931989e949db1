/*
 * Exposes a repository application scan configuration as a read-only response object for the REST
 * API. The constructor copies each value from a ComponentApplicationScan into final fields in one
 * pass. It turns the repository id object into its plain string value along the way. After
 * construction, the getters and toString only read those fields, so nothing here changes state.
 * The Swagger annotations describe each field in the generated API model.
 */
package com.telralix.nexus.ahc.internal.iq.component;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Each field is set once in the constructor and has a matching getter, with no setters.
 */
public class RepositoryApplicationScanConfigurationResponseXO
{
  @ApiModelProperty(value = "The last scan id generated in the evaluation process")
  private final String lastScanId;

  @ApiModelProperty(value = "An IQ Server application ID")
  private final String applicationPublicId;

  @ApiModelProperty(value = "An IQ Server application stage type ID")
  private final String stageTypeId;

  @ApiModelProperty(value = "The repository id of the component")
  private final String repositoryId;

  @ApiModelProperty(value = "the namespace of the component being evaluated")
  private final String namespace;

  @ApiModelProperty(value = "The name of the component being evaluated")
  private final String name;

  @ApiModelProperty(value = "The last evaluated version of the component being evaluated")
  private final String componentLastEvaluatedVersion;

  @ApiModelProperty(value = "A regex to match names of files that should be included in the scan")
  private final String scanTargetRegex;

  /**
   * Keeps the same list reference the source scan returned. The final modifier fixes only the
   * reference, not the list's contents.
   */
  @ApiModelProperty(value = "List of regexes which must ALL be matched against asset names for the scan to be triggered")
  private final List<String> scanTriggerRegexes;

  /**
   * Uses a boxed Integer, so it can carry null where a primitive would need a default value.
   */
  @ApiModelProperty(value = "Allow delay Scan, alternative option for non-maven formats")
  private final Integer evaluationDelay;

  /**
   * The scan argument must be non-null, or the first getter call throws a NullPointerException.
   */
  public RepositoryApplicationScanConfigurationResponseXO(
      final ComponentApplicationScan componentApplicationScan)
  {
    this.lastScanId = componentApplicationScan.getLastScanId();
    this.applicationPublicId = componentApplicationScan.getApplicationPublicId();
    this.stageTypeId = componentApplicationScan.getStageTypeId();
    // The only transformed value: the repository id is unwrapped to its String value. A null id
    // here throws a NullPointerException before the remaining fields are set.
    this.repositoryId = componentApplicationScan.getRepositoryId().getValue();
    this.namespace = componentApplicationScan.getNamespace();
    this.name = componentApplicationScan.getName();
    this.componentLastEvaluatedVersion = componentApplicationScan.getComponentLastEvaluatedVersion();
    this.scanTargetRegex = componentApplicationScan.getScanTargetRegex();
    this.scanTriggerRegexes = componentApplicationScan.getScanTriggerRegexes();
    this.evaluationDelay = componentApplicationScan.getEvaluationDelay();
  }

  public String getLastScanId() {
    return lastScanId;
  }

  public String getApplicationPublicId() {
    return applicationPublicId;
  }

  public String getStageTypeId() {
    return stageTypeId;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getName() {
    return name;
  }

  public String getComponentLastEvaluatedVersion() {
    return componentLastEvaluatedVersion;
  }

  public String getScanTargetRegex() {
    return scanTargetRegex;
  }

  public List<String> getScanTriggerRegexes() {
    return scanTriggerRegexes;
  }

  public Integer getEvaluationDelay() {
    return evaluationDelay;
  }

  /**
   * Quotes string-valued fields but prints the list and the delay unquoted. Null fields appear as
   * the text null, for example lastScanId='null'.
   */
  @Override
  public String toString()
  {
    return "RepositoryApplicationScanConfigurationResponseXO{" +
        "lastScanId='" + lastScanId + '\'' +
        ", applicationPublicId='" + applicationPublicId + '\'' +
        ", stageTypeId='" + stageTypeId + '\'' +
        ", repositoryId='" + repositoryId + '\'' +
        ", namespace='" + namespace + '\'' +
        ", name='" + name + '\'' +
        ", componentLastEvaluatedVersion='" + componentLastEvaluatedVersion + '\'' +
        ", scanTargetRegex='" + scanTargetRegex + '\'' +
        ", scanTriggerRegexes=" + scanTriggerRegexes +
        ", evaluationDelay=" + evaluationDelay +
        '}';
  }
}
