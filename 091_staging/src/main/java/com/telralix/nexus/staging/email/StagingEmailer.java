/*
 * Sends notifications for three staging events: staging completed, promotion completed and staging
 * repository dropped. Each call takes the profile whose notification settings pick the recipients,
 * plus the acting client. Only promotion takes an explicit target repository, and dropping reports
 * no artifacts.
 */
package com.telralix.nexus.staging.email;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;
import com.telralix.nexus.staging.task.processor.StagingArtifactItem;

import java.util.List;

import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.proxy.repository.Repository;

public interface StagingEmailer
{
    void sendStagingComplete( CProfile profile, String description,
                              List<StagingArtifactItem> artifacts,
                              CStageRepository stagingRepository, ClientInfo clientInfo );

    void sendPromotionComplete( CProfile profile, String description, List<StagingArtifactItem> artifacts,
                                CStageRepository stagedRepository, Repository target, ClientInfo clientInfo );

    void sendDropped( CProfile profile, String description, CStageRepository stagedRepository, ClientInfo clientInfo );
}
