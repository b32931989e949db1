package com.telralix.nexus.plugins.healthcheck.rest.dto;

/**
 * Health check status of one repository; the detail page link stays null until a status hook sets it.
 */
public class RepositoryHealthCheckStatusDTO {
    private String healthCheckDetailUrl;

    public String getHealthCheckDetailUrl() {
        return healthCheckDetailUrl;
    }

    public void setHealthCheckDetailUrl( String healthCheckDetailUrl ) {
        this.healthCheckDetailUrl = healthCheckDetailUrl;
    }

}
