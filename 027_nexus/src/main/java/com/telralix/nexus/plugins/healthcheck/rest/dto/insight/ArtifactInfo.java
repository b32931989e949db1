/*
 * Mutable holder for one component's insight figures: age, popularity, creation time, capping
 * flags, security alert counts by severity and license threat details. Every field is a boxed type
 * that stays null until its setter runs, so absent data remains distinct from zero.
 * getSecurityAlerts derives a total from the three severity counts instead of storing one. The
 * component is identified by ComponentIdentifier, with a deprecated GAV kept alongside.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto.insight;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.Objects;
import java.util.stream.Stream;

public class ArtifactInfo
{
  private ComponentIdentifier componentIdentifier;

  private GAV gav;

  private Long age;

  private Integer popularity;

  private Long createTime;

  private Boolean capped;

  private Integer criticalSecurityAlerts;

  private Integer severeSecurityAlerts;

  private Integer moderateSecurityAlerts;

  private String licenseCategoryId;

  private Integer licenseThreatLevel;

  private String licenseThreatName;

  private Boolean cappedAlerts;

  public Long getAge() {
    return age;
  }

  public Boolean getCapped() {
    return capped;
  }

  public Boolean getCappedAlerts() {
    return cappedAlerts;
  }

  public ComponentIdentifier getComponentIdentifier() {
    return componentIdentifier;
  }

  public Long getCreateTime() {
    return createTime;
  }

  public Integer getCriticalSecurityAlerts() {
    return criticalSecurityAlerts;
  }

  @Deprecated
  public GAV getGav() {
    return gav;
  }

  public String getLicenseCategoryId() {
    return licenseCategoryId;
  }

  public Integer getLicenseThreatLevel() {
    return licenseThreatLevel;
  }

  public String getLicenseThreatName() {
    return licenseThreatName;
  }

  public Integer getModerateSecurityAlerts() {
    return moderateSecurityAlerts;
  }

  public Integer getPopularity() {
    return popularity;
  }

  /**
   * Returns null only when all three counts are null; otherwise it sums the non-null ones.
   * Example: critical 2, severe null, moderate 5 gives 7; all zero gives 0. The int sum wraps
   * silently if the combined counts exceed Integer.MAX_VALUE.
   */
  public Integer getSecurityAlerts() {
    // This guard is needed because summing an empty stream yields 0, which would hide that no
    // alert data was set.
    if (criticalSecurityAlerts == null && severeSecurityAlerts == null && moderateSecurityAlerts == null) {
      return null;
    }
    return Stream.of(criticalSecurityAlerts, severeSecurityAlerts, moderateSecurityAlerts)
        .filter(Objects::nonNull).mapToInt(Integer::intValue).sum();
  }

  public Integer getSevereSecurityAlerts() {
    return severeSecurityAlerts;
  }

  public void setAge(Long age) {
    this.age = age;
  }

  public void setCapped(Boolean capped) {
    this.capped = capped;
  }

  public void setCappedAlerts(Boolean cappedAlerts) {
    this.cappedAlerts = cappedAlerts;
  }

  public void setComponentIdentifier(ComponentIdentifier componentIdentifier) {
    this.componentIdentifier = componentIdentifier;
  }

  public void setCreateTime(Long createTime) {
    this.createTime = createTime;
  }

  public void setCriticalSecurityAlerts(Integer criticalSecurityAlerts) {
    this.criticalSecurityAlerts = criticalSecurityAlerts;
  }

  @Deprecated
  public void setGav(GAV gav) {
    this.gav = gav;
  }

  public void setLicenseCategoryId(String licenseCategoryId) {
    this.licenseCategoryId = licenseCategoryId;
  }

  public void setLicenseThreatLevel(Integer licenseThreatLevel) {
    this.licenseThreatLevel = licenseThreatLevel;
  }

  public void setLicenseThreatName(String licenseThreatName) {
    this.licenseThreatName = licenseThreatName;
  }

  public void setModerateSecurityAlerts(Integer moderateSecurityAlerts) {
    this.moderateSecurityAlerts = moderateSecurityAlerts;
  }

  public void setPopularity(Integer popularity) {
    this.popularity = popularity;
  }

  public void setSevereSecurityAlerts(Integer severeSecurityAlerts) {
    this.severeSecurityAlerts = severeSecurityAlerts;
  }
}
