/*
 * Holds one component application scan record as a plain mutable bean that implements
 * ComponentApplicationScan. Each getter returns its field exactly as stored, and each setter
 * overwrites that field with no validation, null check or copying. Objects can be built empty and
 * filled through setters, or filled at once through the all-arguments constructor. No field is
 * final and nothing is synchronized, so an instance shared between threads needs outside
 * coordination.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;

import java.util.List;

import org.sonatype.nexus.common.entity.EntityId;

public class ComponentApplicationScanData
    implements ComponentApplicationScan
{
  private String lastScanId;

  private String applicationPublicId;

  private String stageTypeId;

  private EntityId repositoryId;

  private String namespace;

  private String name;

  private String componentLastEvaluatedVersion;

  private String scanTargetRegex;

  /**
   * The list is kept by reference. Changes the caller makes to it later show through
   * getScanTriggerRegexes, and changes made through that getter reach the caller's list.
   */
  private List<String> scanTriggerRegexes;

  /**
   * Boxed Integer, so an absent delay is null rather than zero. A caller that unboxes the value
   * into an int throws NullPointerException when it is null.
   */
  private Integer evaluationDelay;


  /**
   * Leaves every field null, so getters return null until the matching setters have been called.
   */
  public ComponentApplicationScanData() {
  }

  /**
   * Each argument is assigned unchanged. Nulls are accepted, and the list argument is stored
   * without a defensive copy.
   */
  public ComponentApplicationScanData(
      final String lastScanId,
      final String applicationPublicId,
      final String stageTypeId,
      final EntityId repositoryId,
      final String namespace,
      final String name,
      final String componentLastEvaluatedVersion,
      final String scanTargetRegex,
      final List<String> scanTriggerRegexes,
      final Integer evaluationDelay)
  {
    this.lastScanId = lastScanId;
    this.applicationPublicId = applicationPublicId;
    this.stageTypeId = stageTypeId;
    this.repositoryId = repositoryId;
    this.namespace = namespace;
    this.name = name;
    this.componentLastEvaluatedVersion = componentLastEvaluatedVersion;
    this.scanTargetRegex = scanTargetRegex;
    this.scanTriggerRegexes = scanTriggerRegexes;
    this.evaluationDelay = evaluationDelay;
  }

  @Override
  public String getLastScanId() {
    return lastScanId;
  }

  public void setLastScanId(final String lastScanId) {
    this.lastScanId = lastScanId;
  }

  @Override
  public String getApplicationPublicId() {
    return applicationPublicId;
  }

  public void setApplicationPublicId(final String applicationPublicId) {
    this.applicationPublicId = applicationPublicId;
  }

  @Override
  public String getStageTypeId() {
    return stageTypeId;
  }

  public void setStageTypeId(final String stageTypeId) {
    this.stageTypeId = stageTypeId;
  }

  @Override
  public EntityId getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(final EntityId repositoryId) {
    this.repositoryId = repositoryId;
  }

  @Override
  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(final String namespace) {
    this.namespace = namespace;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public String getComponentLastEvaluatedVersion() {
    return componentLastEvaluatedVersion;
  }

  public void setComponentLastEvaluatedVersion(final String componentLastEvaluatedVersion) {
    this.componentLastEvaluatedVersion = componentLastEvaluatedVersion;
  }

  @Override
  public String getScanTargetRegex() {
    return scanTargetRegex;
  }

  public void setScanTargetRegex(final String scanTargetRegex) {
    this.scanTargetRegex = scanTargetRegex;
  }

  @Override
  public List<String> getScanTriggerRegexes() {
    return scanTriggerRegexes;
  }

  /**
   * Replaces the list reference itself. The previous list is neither cleared nor copied into the
   * new one.
   */
  public void setScanTriggerRegexes(final List<String> scanTriggerRegexes) {
    this.scanTriggerRegexes = scanTriggerRegexes;
  }

  @Override
  public Integer getEvaluationDelay() {
    return evaluationDelay;
  }

  public void setEvaluationDelay(final Integer evaluationDelay) {
    this.evaluationDelay = evaluationDelay;
  }

  /**
   * String fields are wrapped in single quotes, but repositoryId, the list and the delay are not.
   * Concatenation turns a null into the text null, so an unset name prints as name='null' and an
   * unset delay as evaluationDelay=null.
   */
  @Override
  public String toString() {
    return "ComponentApplicationScanData{" +
        "lastScanId='" + lastScanId + '\'' +
        ", applicationPublicId='" + applicationPublicId + '\'' +
        ", stageTypeId='" + stageTypeId + '\'' +
        ", repositoryId=" + repositoryId +
        ", namespace='" + namespace + '\'' +
        ", name='" + name + '\'' +
        ", componentLastEvaluatedVersion='" + componentLastEvaluatedVersion + '\'' +
        ", scanTargetRegex='" + scanTargetRegex + '\'' +
        ", scanTriggerRegexes=" + scanTriggerRegexes +
        ", evaluationDelay=" + evaluationDelay +
        '}';
  }
}
