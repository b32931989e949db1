package com.telralix.nexus.repository.swift.internal.proxy;

import com.google.gson.Gson;
import com.telralix.nexus.repository.swift.internal.provider.SwiftRemoteService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Fetches package releases from upstream repositories using Git protocol.
 */
@Named
@Singleton
@Component
public class SwiftReleaseManager {
    
    private static final Logger log = LoggerFactory.getLogger(SwiftReleaseManager.class);
    
    private final Gson gson = new Gson();
    private final SwiftRemoteService gitRemoteService;
    
    /**
     * Constructor for dependency injection.
     */
    @Inject
    public SwiftReleaseManager(final SwiftRemoteService gitRemoteService) {
        this.gitRemoteService = gitRemoteService;
    }
    
    /**
     * Fetches releases via Git protocol.
     * 
     * @param gitUrl Git repository URL
     * @param scope Package scope
     * @param packageName Package name
     * @return JSON string with releases
     */
    public String fetchReleases(final String gitUrl, final String scope, final String packageName) {
        // Every failure, including one from listing tags, is rethrown as a RuntimeException that
        // keeps the original cause. The proxy handler's cause-chain walk can still find a
        // TransportException inside it.
        try {
            // List remote tags and construct the response
            var tags = gitRemoteService.getTags(gitUrl);
            // Because this is a HashMap, releases appear in hash order, not tag order. A repeated
            // tag keeps a single entry, and no tags give {"releases":{}}.
            var releases = new HashMap<String, Object>();

            for (String tag : tags) {
                // For example, scope "apple", package "swift-nio" and tag "2.0.0" give
                // "/apple/swift-nio/2.0.0".
                String url = String.format("/%s/%s/%s", scope, packageName, tag);
                releases.put(tag, Map.of("url", url));
            }

            var packageReleases = Map.of("releases", releases);
            return gson.toJson(packageReleases);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Failed to fetch tags via Git protocol for {}/{}", scope, packageName, e);
            }
            throw new RuntimeException("Failed to fetch package versions via Git protocol", e);
        }
    }
    
    /**
     * Builds Git repository URL from scope and package name.
     * Normalizes URLs by removing trailing slashes and subdomain artifacts.
     * 
     * @param remoteUrl Remote URL from configuration
     * @param scope Package scope
     * @param packageName Package name
     * @return Git repository URL
     */
    public String buildGitUrl(final String remoteUrl, final String scope, final String packageName) {
        // Use the remote URL from configuration
        String baseUrl = remoteUrl;
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        
        // Normalize URLs: convert //api.domain.com/ to //domain.com/
        baseUrl = baseUrl.replace("://api.", "://");
        
        // Format: base/scope/package.git
        return String.format("%s/%s/%s.git", baseUrl, scope, packageName);
    }
}
