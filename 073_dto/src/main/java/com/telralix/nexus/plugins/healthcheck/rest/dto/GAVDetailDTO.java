/*
 * Carries per-version values for one group id, artifact id and version: age, popularity, capped
 * flags, security alert counts by level, and a license threat value and name. The full constructor
 * takes the three level counts and derives securityAlerts from them through safeSum; the
 * no-argument constructor leaves every field null so setters can fill it. The total is computed
 * only in that constructor, so later per-level setters do not change it, and setSecurityAlerts
 * stores whatever it is given.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

public class GAVDetailDTO {

    private String groupId;
    private String artifactId;
    private String version;
    /**
     * All fields are boxed types, so each value can be absent (null) rather than zero or false.
     */
    private Long age;
    private Integer popularity;
    private Boolean capped;
    /**
     * Sum of the three level counts when the full constructor builds the object; null when all
     * three were null.
     */
    private Integer securityAlerts;
    private Integer criticalSecurityAlerts;
    private Integer severeSecurityAlerts;
    private Integer moderateSecurityAlerts;
    private Integer licenseThreat;
    private String licenseThreatName;
    private Boolean cappedAlerts;

    public GAVDetailDTO() {
    }

    /**
     * The three alert counts come after capped and before licenseThreat, and no parameter sets the
     * total directly.
     */
    public GAVDetailDTO( String groupId, String artifactId, String version, Long age, Integer popularity,
            Boolean capped, Integer criticalAlerts, Integer severeAlerts, Integer moderateAlerts, Integer licenseThreat,
            String licenseThreatName, Boolean cappedAlerts ) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.age = age;
        this.popularity = popularity;
        this.capped = capped;

        this.criticalSecurityAlerts = criticalAlerts;
        this.severeSecurityAlerts = severeAlerts;
        this.moderateSecurityAlerts = moderateAlerts;
        // Example: critical 2, severe null, moderate 3 gives 5; critical, severe and moderate all
        // null gives null, not 0.
        this.securityAlerts = safeSum( criticalAlerts, severeAlerts, moderateAlerts );

        this.licenseThreat = licenseThreat;
        this.licenseThreatName = licenseThreatName;
        this.cappedAlerts = cappedAlerts;
    }

    /**
     * Adds the non-null values in order and skips the null ones; the result is null only when no
     * value is given or every value is null.
     */
    private static Integer safeSum( Integer... counts ) {
        // Starting from null rather than 0 keeps an all-null input apart from a real total of
        // zero.
        Integer sum = null;
        for ( final Integer count : counts ) {
            if ( null != count ) {
                if ( null == sum ) {
                    sum = count;
                } else {
                    sum += count;
                }
            }
        }
        return sum;
    }

    public Long getAge() {
        return age;
    }

    public void setAge( Long age ) {
        this.age = age;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId( String artifactId ) {
        this.artifactId = artifactId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId( String groupId ) {
        this.groupId = groupId;
    }

    public Integer getPopularity() {
        return popularity;
    }

    public void setPopularity( Integer popularity ) {
        this.popularity = popularity;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion( String version ) {
        this.version = version;
    }

    public Boolean getCapped() {
        return capped;
    }

    public void setCapped( Boolean capped ) {
        this.capped = capped;
    }

    public Integer getSecurityAlerts() {
        return securityAlerts;
    }

    public void setSecurityAlerts( Integer securityAlerts ) {
        this.securityAlerts = securityAlerts;
    }

    public Integer getCriticalSecurityAlerts() {
        return criticalSecurityAlerts;
    }

    public void setCriticalSecurityAlerts( Integer criticalSecurityAlerts ) {
        this.criticalSecurityAlerts = criticalSecurityAlerts;
    }

    public Integer getSevereSecurityAlerts() {
        return severeSecurityAlerts;
    }

    public void setSevereSecurityAlerts( Integer severeSecurityAlerts ) {
        this.severeSecurityAlerts = severeSecurityAlerts;
    }

    public Integer getModerateSecurityAlerts() {
        return moderateSecurityAlerts;
    }

    public void setModerateSecurityAlerts( Integer moderateSecurityAlerts ) {
        this.moderateSecurityAlerts = moderateSecurityAlerts;
    }

    public Integer getLicenseThreat() {
        return licenseThreat;
    }

    public void setLicenseThreat( Integer licenseThreat ) {
        this.licenseThreat = licenseThreat;
    }

    public String getLicenseThreatName() {
        return licenseThreatName;
    }

    public void setLicenseThreatName( String licenseThreatName ) {
        this.licenseThreatName = licenseThreatName;
    }

    public Boolean getCappedAlerts() {
        return cappedAlerts;
    }

    public void setCappedAlerts( Boolean cappedAlerts ) {
        this.cappedAlerts = cappedAlerts;
    }
}
