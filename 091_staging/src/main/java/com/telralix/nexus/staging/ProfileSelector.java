package com.telralix.nexus.staging;

import java.io.IOException;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

/**
 * Chooses the staging profile a deploy goes to, and the open staging repository of that profile
 * whose conditions it matches.
 */
public interface ProfileSelector
{
    CProfile getProfile( DeployRequest request )
        throws ProfileSelectionException, StagingConfigurationException, IOException;

    /**
     * The open staging repository of the profile that matches the request, or null when a new one
     * is needed.
     */
    CStageRepository getStagingRepository( DeployRequest request, CProfile profile );
}
