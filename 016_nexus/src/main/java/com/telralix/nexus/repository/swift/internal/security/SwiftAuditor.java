package com.telralix.nexus.repository.swift.internal.security;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Instant;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.audit.AuditData;
import org.sonatype.nexus.audit.AuditorSupport;
import org.sonatype.nexus.audit.InitiatorProvider;
import org.sonatype.nexus.common.node.NodeAccess;
import org.springframework.stereotype.Component;

/**
 * Swift Auditor for logging audit events related to Swift format operations.
 */
@Component
@Singleton
public class SwiftAuditor extends AuditorSupport {
    private final NodeAccess nodeAccess;
    private final InitiatorProvider initiatorProvider;

    @Inject
    public SwiftAuditor(
            final NodeAccess nodeAccess,
            final InitiatorProvider initiatorProvider) {
        this.nodeAccess = nodeAccess;
        this.initiatorProvider = initiatorProvider;
    }

    /**
     * Log a resource access event (GET/HEAD)
     *
     * @param repositoryName The repository name
     * @param action         The action performed (e.g., GET, HEAD)
     * @param path           The resource path
     * @param coordinates    Additional coordinate attributes to record
     */
    public void logAccess(final String repositoryName,
                          final String action,
                          final String path,
                          final Map<String, String> coordinates) {
        // Every method here does nothing unless recording is on, so no AuditData is built or
        // timestamped otherwise.
        if (isRecording()) {
            AuditData auditData = new AuditData();
            // All events from this class share the domain "repository.swift"; the type carries the
            // action.
            auditData.setDomain("repository.swift");
            auditData.setType(action);
            // The repository name goes into the context, which ties the event to a repository.
            auditData.setContext(repositoryName);
            auditData.setTimestamp(Date.from(Instant.now()));
            // Node id and initiator are read when the event is logged, not when the auditor is
            // created.
            auditData.setNodeId(nodeAccess.getId());
            auditData.setInitiator(initiatorProvider.get());
            // A null or empty path is omitted rather than stored as an empty attribute.
            if (StringUtils.isNotEmpty(path)) {
                auditData.getAttributes().put("path", path);
            }
            if (ObjectUtils.isNotEmpty(coordinates)) {
                // Coordinates are added after "path", so a coordinate keyed "path" replaces the
                // value put above.
                auditData.getAttributes().putAll(coordinates);
            }
            record(auditData);
        }
    }

    /**
     * Log a package access event
     *
     * @param repositoryName The repository name
     * @param action         The action performed
     * @param scope          The Swift package scope
     * @param packageName    The Swift package name
     * @param version        The Swift package version
     * @param assetKind      The Swift asset kind
     */
    public void logPackageAccess(final String repositoryName,
                                 final String action,
                                 final String scope,
                                 final String packageName,
                                 final String version,
                                 final String assetKind) {
        // Passes a null status, which the emptiness check later leaves out of the record.
        logPackageAccessWithStatus(repositoryName, action, scope, packageName, version, assetKind, null);
    }

    /**
     * Log a package access event with status information
     *
     * @param repositoryName The repository name
     * @param action         The action performed
     * @param scope          The Swift package scope
     * @param packageName    The Swift package name
     * @param version        The Swift package version
     * @param assetKind      The Swift asset kind
     * @param status         The operation status
     */
    public void logPackageAccessWithStatus(final String repositoryName,
                                         final String action,
                                         final String scope,
                                         final String packageName,
                                         final String version,
                                         final String assetKind,
                                         final String status) {
        if (isRecording()) {
            AuditData auditData = new AuditData();
            auditData.setDomain("repository.swift");
            auditData.setType(action);
            auditData.setContext(repositoryName);
            auditData.setTimestamp(Date.from(Instant.now()));
            auditData.setNodeId(nodeAccess.getId());
            auditData.setInitiator(initiatorProvider.get());
            // Marks the record as a package event. Scope, name, version, asset kind and status are
            // each added only when non-empty.
            auditData.getAttributes().put("type", "package");

            if (StringUtils.isNotEmpty(scope)) {
                auditData.getAttributes().put("scope", scope);
            }
            if (StringUtils.isNotEmpty(packageName)) {
                auditData.getAttributes().put("name", packageName);
            }
            if (StringUtils.isNotEmpty(version)) {
                auditData.getAttributes().put("version", version);
            }
            if (StringUtils.isNotEmpty(assetKind)) {
                auditData.getAttributes().put("assetKind", assetKind);
            }
            if (StringUtils.isNotEmpty(status)) {
                auditData.getAttributes().put("status", status);
            }
            record(auditData);
        }
    }

    /**
     * Log a failed access event
     *
     * @param repositoryName The repository name
     * @param action         The action that failed
     * @param path           The resource path or URL
     * @param failureReason  The reason for failure
     * @param ipAddress      The client IP address
     * @param httpStatus     The HTTP status code
     */
    public void logAccessFailure(final String repositoryName,
                                 final String action,
                                 final String path,
                                 final String failureReason,
                                 final String ipAddress,
                                 final int httpStatus) {
        if (isRecording()) {
            AuditData auditData = new AuditData();
            auditData.setDomain("repository.swift");
            // The caller's action gets a suffix, so "GET" becomes "GET_FAILED".
            auditData.setType(action + "_FAILED");
            auditData.setContext(repositoryName);
            auditData.setTimestamp(Date.from(Instant.now()));
            auditData.setNodeId(nodeAccess.getId());
            auditData.setInitiator(initiatorProvider.get());
            // Failure records are typed "access_failure", which sets them apart from package and
            // tag events.
            auditData.getAttributes().put("type", "access_failure");

            if (StringUtils.isNotEmpty(path)) {
                auditData.getAttributes().put("path", path);
            }
            if (StringUtils.isNotEmpty(failureReason)) {
                auditData.getAttributes().put("failureReason", failureReason);
            }
            if (StringUtils.isNotEmpty(ipAddress)) {
                auditData.getAttributes().put("ipAddress", ipAddress);
            }
            // The status code is always recorded as a decimal string, for example 404 becomes
            // "404". An int has no empty value to skip.
            auditData.getAttributes().put("statusCode", String.valueOf(httpStatus));
            record(auditData);
        }
    }

    /**
     * Log a package store event
     *
     * @param repositoryName The repository name
     * @param scope          The Swift package scope
     * @param packageName    The Swift package name
     * @param version        The Swift package version
     * @param assetKind      The Swift asset kind
     * @param size           The package size in bytes
     */
    public void logPackageStore(final String repositoryName,
                               final String scope,
                               final String packageName,
                               final String version,
                               final String assetKind,
                               final long size) {
        if (isRecording()) {
            AuditData auditData = new AuditData();
            auditData.setDomain("repository.swift");
            // Stores always use the type "STORE" and carry "operation" = "cache", whatever
            // operation the caller performed.
            auditData.setType("STORE");
            auditData.setContext(repositoryName);
            auditData.setTimestamp(Date.from(Instant.now()));
            auditData.setNodeId(nodeAccess.getId());
            auditData.setInitiator(initiatorProvider.get());
            auditData.getAttributes().put("type", "package");
            auditData.getAttributes().put("operation", "cache");

            if (StringUtils.isNotEmpty(scope)) {
                auditData.getAttributes().put("scope", scope);
            }
            if (StringUtils.isNotEmpty(packageName)) {
                auditData.getAttributes().put("name", packageName);
            }
            if (StringUtils.isNotEmpty(version)) {
                auditData.getAttributes().put("version", version);
            }
            if (StringUtils.isNotEmpty(assetKind)) {
                auditData.getAttributes().put("assetKind", assetKind);
            }
            // Size is recorded in bytes as a string on every call, zero included.
            auditData.getAttributes().put("size", String.valueOf(size));
            record(auditData);
        }
    }

    /**
     * Logs a package delete. The outcome is stored under "success" as "true" or "false".
     */
    public void logPackageDelete(final String repositoryName,
                                 final String path,
                                 final String assetKind,
                                 final boolean success) {
        if (isRecording()) {
            AuditData auditData = new AuditData();
            auditData.setDomain("repository.swift");
            auditData.setType("DELETE");
            auditData.setContext(repositoryName);
            auditData.setTimestamp(Date.from(Instant.now()));
            auditData.setNodeId(nodeAccess.getId());
            auditData.setInitiator(initiatorProvider.get());
            auditData.getAttributes().put("type", "package");
            auditData.getAttributes().put("path", path);

            if (StringUtils.isNotEmpty(assetKind)) {
                auditData.getAttributes().put("assetKind", assetKind);
            }
            auditData.getAttributes().put("success", String.valueOf(success));
            record(auditData);
        }
    }

    /**
     * Log a tag operation event
     *
     * @param repositoryName The repository name
     * @param operation      The operation performed
     * @param scope          The Swift package scope
     * @param packageName    The Swift package name
     * @param version        The Swift package version (if applicable)
     * @param tagName        The tag name
     */
    public void logTagOperation(final String repositoryName,
                                 final String operation,
                                 final String scope,
                                 final String packageName,
                                 final String version,
                                 final String tagName) {
        if (isRecording()) {
            AuditData auditData = new AuditData();
            auditData.setDomain("repository.swift");
            // The caller's operation name becomes the event type exactly as passed.
            auditData.setType(operation);
            auditData.setContext(repositoryName);
            auditData.setTimestamp(Date.from(Instant.now()));
            auditData.setNodeId(nodeAccess.getId());
            auditData.setInitiator(initiatorProvider.get());
            // Tag events are typed "tag" instead of "package", so records can be split by this
            // attribute.
            auditData.getAttributes().put("type", "tag");
            auditData.getAttributes().put("tagName", tagName);

            if (StringUtils.isNotEmpty(scope)) {
                auditData.getAttributes().put("scope", scope);
            }
            if (StringUtils.isNotEmpty(packageName)) {
                auditData.getAttributes().put("name", packageName);
            }
            if (StringUtils.isNotEmpty(version)) {
                auditData.getAttributes().put("version", version);
            }
            record(auditData);
        }
    }

}
