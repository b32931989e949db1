package com.telralix.nexus.staging;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.fileupload.FileItem;
import org.sonatype.licensing.LicensingException;
import org.sonatype.nexus.proxy.AccessDeniedException;
import org.sonatype.nexus.proxy.IllegalOperationException;
import org.sonatype.nexus.proxy.ItemNotFoundException;
import org.sonatype.nexus.proxy.storage.UnsupportedStorageOperationException;

/**
 * Handles uploaded bundles for staging workflow.
 */
public interface StagingBundleManager {
    /**
     * Stores the uploaded bundle for staging.
     */
    Set<String> storeBundle(FileItem file, String targetRepositoryId, String targetPath, String description)
        throws IOException, StagingBundleException, AccessDeniedException, UnsupportedStorageOperationException,
        ItemNotFoundException, IllegalOperationException, ProfileSelectionException, StagingWorkflowException,
        StagingConfigurationException, LicensingException, StagingRuleFailedException;
}
