package com.telralix.nexus.plugins.healthcheck.ui;

/**
 * The path, without a leading slash, under which the plugin's static files of one build are served,
 * so a new build never gets files a browser cached for an older one.
 */
class PathPrefix
{
    static String get( final String buildNumber )
    {
        return "healthcheck-pro/" + buildNumber + "/";
    }
}
