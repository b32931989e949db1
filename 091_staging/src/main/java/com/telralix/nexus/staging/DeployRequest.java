package com.telralix.nexus.staging;

import java.util.Map;

import org.sonatype.nexus.proxy.access.Action;

/**
 * A deploy (or upload) into staging: the path and repository type it targets, and the properties
 * of the client (ip, userId, userAgent) that profiles match their conditions against.
 */
public interface DeployRequest
{
    String getPath();

    String getRepositoryType();

    Action getAction();

    AcceptMode getAcceptMode();

    /**
     * Client properties matched against the conditions of profiles and staging repositories.
     */
    Map<String, String> getMatchedProperties();

    /**
     * Properties the user gave, kept on a new staging repository but not matched.
     */
    Map<String, String> getUserProperties();
}
