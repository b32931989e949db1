/*
 * Carries four values: group id, artifact id, most popular version and a capped flag. They are set
 * either through the four-argument constructor or through the setters, and nothing checks them.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

public class GADetailDTO {
    private String groupId;
    private String artifactId;
    /**
     * most popular version
     */
    private String mostPopularVersion;
    /**
     * Boxed Boolean, so besides true and false it can also be null, meaning no value was given.
     */
    private Boolean capped;

    /**
     * Leaves every field null, for callers that fill the object through setters.
     */
    public GADetailDTO() {

    }

    public GADetailDTO(String groupId, String artifactId, String mostPopularVersion, Boolean capped) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.mostPopularVersion = mostPopularVersion;
        this.capped = capped;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getMostPopularVersion() {
        return mostPopularVersion;
    }

    public void setMostPopularVersion(String mostPopularVersion) {
        this.mostPopularVersion = mostPopularVersion;
    }

    public Boolean getCapped() {
        return capped;
    }

    public void setCapped(Boolean capped) {
        this.capped = capped;
    }
}
