/*
 * Scheduler task that walks a staged repository from its root, gathers its non-generated files
 * into a flat artifact list and mails a staging-complete notice through StagingEmailer. The caller
 * fills in the repository, its stage record, the profile, the description and the client info
 * through setters before the task runs. doRun then reads them all in one pass. Each lookup yields
 * a fresh instance, so this state is not shared between runs.
 */
package com.telralix.nexus.staging.email;

import com.telralix.nexus.staging.persist.model.CProfile;
import com.telralix.nexus.staging.persist.model.CStageRepository;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.scheduling.SchedulerTask;

/**
 * Notify that specified repository has been successfully staged.
 */
@Component( role = SchedulerTask.class, hint = "StagingArtifactItemNotificationTask", instantiationStrategy = "per-lookup" )
public class StagingArtifactItemNotificationTask
    extends AbstractNexusTask<Object>
{

    @Requirement
    private StagingEmailer emailer;

    @Requirement
    private Walker walker;

    /**
     * This is the live repository that the walker traverses; the stage record below is what the
     * emailer receives.
     */
    private Repository stagedRepository;

    private CStageRepository stageRepository;

    private CProfile profile;

    private String description;

    private ClientInfo clientInfo;
    

    public Repository getStagedRepository()
    {
        return stagedRepository;
    }

    public void setStagedRepository( Repository stagedRepository )
    {
        this.stagedRepository = stagedRepository;
    }

    public CProfile getProfile()
    {
        return profile;
    }

    public void setProfile( CProfile profile )
    {
        this.profile = profile;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }
    
    public String getDescription()
    {
        return this.description;
    }

    public CStageRepository getStageRepository()
    {
        return stageRepository;
    }

    public void setStageRepository( CStageRepository stageRepository )
    {
        this.stageRepository = stageRepository;
    }

    public void setClientInfo( ClientInfo clientInfo )
    {
        this.clientInfo = clientInfo;
    }

    @Override
    protected Object doRun()
        throws Exception
    {

        // A new processor on each run keeps the artifact list from carrying over items from an
        // earlier walk.
        FlatArtifactListRepositoryWalkerProcessor processor = new FlatArtifactListRepositoryWalkerProcessor();

        // The walk starts at the root path, and EmailWalkerFilter decides which items reach the
        // processor.
        WalkerContext context = new DefaultWalkerContext( stagedRepository, new ResourceStoreRequest( "/" ), new EmailWalkerFilter() );
        context.getProcessors().add( processor );

        // The artifact list is read right after this call, so the traversal must be finished when
        // it returns.
        walker.walk( context );

        // Any field left unset is passed to the emailer as null.
        emailer.sendStagingComplete( profile, getDescription(), processor.getArtifacts(), stageRepository, clientInfo );

        return null;
    }

    @Override
    public boolean isExposed()
    {
        return false;
    }

    @Override
    protected String getAction()
    {
        return "Staging Notification";
    }

    @Override
    public String getMessage()
    {
        // The staged repository must be set before this is called, since its name is read here.
        return "Notifying users about completion of staged repository " + stagedRepository.getName();
    }
}
