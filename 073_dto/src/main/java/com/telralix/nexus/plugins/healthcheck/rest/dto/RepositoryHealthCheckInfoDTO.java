/*
 * Holds a single nexusId string, which stays null until setNexusId is called.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto;

public class RepositoryHealthCheckInfoDTO {
    private String nexusId;

    public String getNexusId() {
        return nexusId;
    }

    public void setNexusId( String nexusId ) {
        this.nexusId = nexusId;
    }

}
