package com.telralix.nexus.crowd.model;

/**
 * The Crowd configuration carried by {@link CrowdConfigurationResource}.
 */
public class CrowdConfigurationDTO
{
}
