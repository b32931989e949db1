/*
 * Generates numbered staging repository IDs and turns display names into ID-safe strings. getId
 * draws numbers from a shared atomic counter that wraps back to 1 after maxIdValue and formats
 * them with at least three digits. It accepts the first candidate that is not a registered
 * repository and whose storage directory is absent or could be deleted. The counter lives for as
 * long as the component, so each call continues from the number where the previous one stopped.
 */
package com.telralix.nexus.staging;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.FileUtils;
import org.codehaus.plexus.util.StringUtils;
import org.sonatype.nexus.configuration.application.NexusConfiguration;
import org.sonatype.nexus.logging.AbstractLoggingComponent;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;

@Component( role = StagingRepositoryIDBuilder.class )
public class DefaultStagingRepositoryIDBuilder
    extends AbstractLoggingComponent
    implements StagingRepositoryIDBuilder
{
    @Requirement
    private NexusConfiguration nexusConfiguration;

    @Requirement
    private RepositoryRegistry repositoryRegistry;

    /**
     * Next number to hand out. getNext moves it forward and resets it to 1 once it passes
     * maxIdValue.
     */
    private final AtomicInteger currentId;

    /**
     * NumberFormat instances are not thread-safe, which is why formatId synchronizes on this one.
     */
    private final NumberFormat integerFormat;

    /**
     * Serves both as the wrap point of the counter and as the number of candidates getId tries
     * before giving up.
     */
    private int maxIdValue = 999;

    public DefaultStagingRepositoryIDBuilder()
    {
        super();
        this.currentId = new AtomicInteger( 1 ); // Start with 1, NumberFormat 0 pads
        this.integerFormat = NumberFormat.getIntegerInstance();
        // A minimum of three digits pads numbers, so 7 is formatted as "007".
        integerFormat.setMinimumIntegerDigits( 3 );
    }

    public String nameToId( String name )
    {
        if ( name != null )
        {
            // The name is lower-cased and trimmed, and spaces become underscores. "Release 1.0"
            // becomes "release_1.0", fails the alphanumeric test and is filtered to "release_10",
            // keeping only letters, digits, '_' and '-'.
            String result = name.toLowerCase().trim().replace( ' ', '_' );

            if ( StringUtils.isAlphanumeric( result ) )
            {
                return result;
            }
            else
            {
                StringBuffer charResult = new StringBuffer();
                for ( char c : result.toCharArray() )
                {
                    if ( Character.isDigit( c ) || Character.isLetter( c ) || '_' == c || '-' == c )
                    {
                        charResult.append( c );
                    }
                }
                return charResult.toString();
            }
        }
        else
        {
            // A null name maps to an empty ID.
            return "";
        }
    }

    public String getId( String templateId )
        throws StagingConfigurationException
    {
        String result = formatId( getNext() );
        // go up until we are not over MAX limit
        for ( int i = 0; i <= maxIdValue; i++ )
        {
            if ( i == maxIdValue )
            {
                // this is an unlikely scenario so bubble up
                throw new StagingConfigurationException( "Too many staging repositories open for template "
                    + templateId );
            }
            // For templateId "rel" and counter 7 the candidate is "rel-007", but only the numeric
            // part "007" is returned to the caller.
            String testRepoId = templateId + "-" + result;
            // try to get the repo
            try
            {
                // check if repo, id currently exists
                repositoryRegistry.getRepository( testRepoId );

                // we are here meaning this id currently exists
                // so try the next id
                result = formatId( getNext() );
            }
            catch ( NoSuchRepositoryException e )
            {
                // An unregistered ID can still have a leftover directory under storage. That
                // directory must be removed before the ID can be reused.
                File storageDir = nexusConfiguration.getWorkingDirectory( "storage" );
                if ( cleanTargetRepoId( testRepoId, storageDir ) )
                {
                    getLogger().debug( "Found valid id to use for staging repository {}",
                        storageDir.getAbsolutePath() );

                    return result;

                }
                else
                {
                    // attempt to re-use the id has failed
                    // so try the next id
                    result = formatId( getNext() );
                }
            }
        }

        // return the last result
        return result;
    }

    protected boolean cleanTargetRepoId( String repoId, File storageDir )
    {
        // The directory is named after the full repository ID, directly under the storage
        // directory.
        File repoDir = new File( storageDir, repoId );
        if ( repoDir.exists() )
        {
            // if dir exists try to delete/re-acquire
            try
            {
                FileUtils.deleteDirectory( repoDir );
                // The existence check is repeated after deletion, and only a directory that is
                // really gone counts as reacquired.
                if ( !repoDir.exists() )
                {
                    // it no longer exists
                    getLogger().info(
                        "Directory: {} was deleted/reacquired for use as a staging repo.",
                        repoDir.getAbsolutePath() );
                    return true;
                }
                else
                {
                    // delete was not succesful
                    getLogger().info(
                        "Directory: {} was NOT deleted/reacquired for use as a staging repo, deletion was unsuccesful.",
                        repoDir.getAbsolutePath() );
                    // we did not clean
                    return false;
                }
            }
            catch ( IOException e )
            {
                // delete failed
                getLogger().info( "Directory: "
                                      + repoDir.getAbsolutePath()
                                      + " was not able to be deleted/reacquired for use as a staging repo.  Will skip and use next id.",
                    e );
                return false;
            }
        }
        else
        {
            // this case, the repository id is not there and no directory, we are all set
            getLogger().debug( "Clean repository directory found " + repoDir.getAbsolutePath() );
            return true;
        }
    }

    /**
     * Lowering this value moves the wrap point and also reduces the number of candidates getId
     * tries.
     */
    protected void setMaxIdValue( int val )
    {
        this.maxIdValue = val;
    }

    private String formatId( int value )
    {
        synchronized ( integerFormat )
        {
            return integerFormat.format( value );
        }
    }

    protected int getNext()
    {
        // getAndIncrement returns the value before the increment.
        int value = currentId.getAndIncrement();

        // if we wrapped around reset currentId
        if ( value > maxIdValue )
        {
            currentId.set( 1 );
            // regrab
            value = currentId.getAndIncrement();
        }
        return value;
    }
}
