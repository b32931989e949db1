package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Tells the build number of the running plugin.
 */
public interface BuildNumberService
{
    String getBuildNumber();
}
