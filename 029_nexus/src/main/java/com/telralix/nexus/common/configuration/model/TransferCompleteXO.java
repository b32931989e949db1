/*
 * Reports the outcome of transferring one repository: a success flag, counts of transferred,
 * skipped and failed assets, a message and a timestamp. Jackson annotations tie each field to a
 * fixed JSON property name, so renaming a field in Java leaves the wire format unchanged.
 */
package com.telralix.nexus.common.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TransferCompleteXO {
    /**
     * A primitive, so a missing successful property reads as false.
     */
    @JsonProperty("successful")
    private boolean successful;

    /**
     * repositoryName and message stay null when they are absent from the JSON.
     */
    @JsonProperty("repositoryName")
    private String repositoryName;

    /**
     * The three counts are primitive longs, so a count absent from the JSON stays 0 after Jackson
     * reads it.
     */
    @JsonProperty("successfulAssetTransferCount")
    private long successfulAssetTransferCount;

    @JsonProperty("skippedAssetTransferCount")
    private long skippedAssetTransferCount;

    @JsonProperty("failedAssetTransferCount")
    private long failedAssetTransferCount;

    @JsonProperty("message")
    private String message;

    /**
     * Boxed, unlike the counts, so an absent timestamp stays null instead of becoming 0.
     */
    @JsonProperty("timestamp")
    private Long timestamp;

    // Getters / Setters

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public long getSuccessfulAssetTransferCount() {
        return successfulAssetTransferCount;
    }

    public void setSuccessfulAssetTransferCount(long successfulAssetTransferCount) {
        this.successfulAssetTransferCount = successfulAssetTransferCount;
    }

    public long getSkippedAssetTransferCount() {
        return skippedAssetTransferCount;
    }

    public void setSkippedAssetTransferCount(long skippedAssetTransferCount) {
        this.skippedAssetTransferCount = skippedAssetTransferCount;
    }

    public long getFailedAssetTransferCount() {
        return failedAssetTransferCount;
    }

    public void setFailedAssetTransferCount(long failedAssetTransferCount) {
        this.failedAssetTransferCount = failedAssetTransferCount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
