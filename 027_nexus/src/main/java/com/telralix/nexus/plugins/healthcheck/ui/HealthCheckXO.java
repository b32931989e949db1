/*
 * Holds one component's identifying values (id, group, name, version, format) together with a
 * nested Info record of its health data. Both classes are plain mutable holders: each getter
 * returns the field as stored and each setter overwrites it, with no checks, defaults or copying.
 * Nothing here ties the identity fields to the Info values, so a caller must fill both sides
 * itself. Since every field is a reference type, an unset value reads back as null rather than as
 * zero or false.
 */
package com.telralix.nexus.plugins.healthcheck.ui;

public class HealthCheckXO {
  private String id;

  private String group;

  private String name;

  private String version;

  private String format;

  /**
   * Stays null until setHealthCheck is called, because no constructor of this class assigns it;
   * callers reading it must allow for null.
   */
  private Info healthCheck;

  public String getFormat() {
    return format;
  }

  public String getGroup() {
    return group;
  }

  public Info getHealthCheck() {
    return healthCheck;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public void setHealthCheck(Info healthCheck) {
    this.healthCheck = healthCheck;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * Every field is a boxed or String type, so null can mean "not reported" as distinct from zero
   * or false. Only disabled can be set through a constructor.
   */
  public static class Info {
    private String mostPopularVersion;
    private Boolean capped;
    private Boolean disabled;
    private Boolean error;
    private Long age;
    private Integer popularity;
    private Integer securityAlerts;
    private Integer criticalSecurityAlerts;
    private Integer severeSecurityAlerts;
    private Integer moderateSecurityAlerts;
    private Integer licenseThreat;
    private String licenseThreatName;
    private Boolean cappedAlerts;

    /**
     * The primitive argument is autoboxed, so this constructor never leaves disabled null; new
     * Info(true) gives disabled TRUE while age, popularity and all alert counts stay null.
     */
    public Info(boolean disabled) {
      this.disabled = disabled;
    }

    /**
     * Leaves disabled null as well, which is not the same as new Info(false).
     */
    public Info() {
    }

    public Long getAge() {
      return age;
    }
    
    public Boolean getCapped() {
      return capped;
    }

    public Boolean getCappedAlerts() {
      return cappedAlerts;
    }

    public Integer getCriticalSecurityAlerts() {
      return criticalSecurityAlerts;
    }

    public Boolean getDisabled() {
      return disabled;
    }

    public Boolean getError() {
      return error;
    }

    public Integer getLicenseThreat() {
      return licenseThreat;
    }

    public String getLicenseThreatName() {
      return licenseThreatName;
    }

    public Integer getModerateSecurityAlerts() {
      return moderateSecurityAlerts;
    }

    public String getMostPopularVersion() {
      return mostPopularVersion;
    }

    public Integer getPopularity() {
      return popularity;
    }

    public Integer getSecurityAlerts() {
      return securityAlerts;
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

    public void setCriticalSecurityAlerts(Integer criticalSecurityAlerts) {
      this.criticalSecurityAlerts = criticalSecurityAlerts;
    }

    /**
     * Unlike the constructor, this setter takes a Boolean, so passing null returns disabled to the
     * unset state.
     */
    public void setDisabled(Boolean disabled) {
      this.disabled = disabled;
    }

    public void setError(Boolean error) {
      this.error = error;
    }

    public void setLicenseThreat(Integer licenseThreat) {
      this.licenseThreat = licenseThreat;
    }

    public void setLicenseThreatName(String licenseThreatName) {
      this.licenseThreatName = licenseThreatName;
    }

    public void setModerateSecurityAlerts(Integer moderateSecurityAlerts) {
      this.moderateSecurityAlerts = moderateSecurityAlerts;
    }

    public void setMostPopularVersion(String mostPopularVersion) {
      this.mostPopularVersion = mostPopularVersion;
    }

    public void setPopularity(Integer popularity) {
      this.popularity = popularity;
    }

    public void setSecurityAlerts(Integer securityAlerts) {
      this.securityAlerts = securityAlerts;
    }

    public void setSevereSecurityAlerts(Integer severeSecurityAlerts) {
      this.severeSecurityAlerts = severeSecurityAlerts;
    }

  }
}
