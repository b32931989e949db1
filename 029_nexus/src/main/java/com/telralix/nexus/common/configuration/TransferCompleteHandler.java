package com.telralix.nexus.common.configuration;

import com.telralix.nexus.common.configuration.model.TransferCompleteXO;

/**
 * Interface for components that need to be notified when content transfers have completed.
 * Components can implement this interface and be discovered via Spring dependency injection
 * to receive transfer complete notifications.
 */
public interface TransferCompleteHandler {
    /**
     * Called when content transfers have completed.
     * Implementations should perform any cleanup or finalization tasks.
     * 
     * The notification either carries a repository name (repository-scoped transfer)
     * or none (global transfer).
     * 
     * @param notification The transfer complete notification, optionally containing repository name
     */
    void onTransferComplete(TransferCompleteXO notification);
}
