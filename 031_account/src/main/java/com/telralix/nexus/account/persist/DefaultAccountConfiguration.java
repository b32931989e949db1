/*
 * Keeps the account plugin's stored configuration, its activation pairs and default roles, in
 * memory. It loads the model lazily from account.xml and writes the whole model back with the Xpp3
 * writer after every change. getConfiguration is the way in to the cached model: a file with an
 * older version goes through the upgrader, gets a .bak copy and is saved again, and a missing file
 * becomes a new 1.0.1 model with the ui-basic default role. A reentrant lock guards loading,
 * saving and each change-then-save sequence. clearCache drops the model so the next access reloads
 * from disk.
 */
package com.telralix.nexus.account.persist;

import com.telralix.nexus.account.persist.model.CActivationPair;
import com.telralix.nexus.account.persist.model.io.xpp3.NexusAccountXpp3Reader;
import com.telralix.nexus.account.persist.model.io.xpp3.NexusAccountXpp3Writer;
import com.telralix.nexus.account.persist.upgrade.AccountConfigurationUpgrader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Configuration;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Initializable;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.InitializationException;
import org.codehaus.plexus.util.FileUtils;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.sonatype.configuration.upgrade.ConfigurationIsCorruptedException;
import org.sonatype.configuration.upgrade.UnsupportedConfigurationVersionException;

@Component( role = AccountConfiguration.class )
public class DefaultAccountConfiguration
    extends AbstractLogEnabled
    implements AccountConfiguration, Initializable
{

    /**
     * The container resolves this from the nexus-work property, and save creates its parent
     * directories when they are missing.
     */
    @Configuration( "${nexus-work}/conf/account.xml" )
    private File configurationFile;

    @Requirement( role = AccountConfigurationUpgrader.class )
    private AccountConfigurationUpgrader upgrader;

    /**
     * Null until the first getConfiguration call and again after clearCache; save writes this
     * field directly.
     */
    private com.telralix.nexus.account.persist.model.Configuration configuration;

    /**
     * Reentrant because createActivationPair, deleteActivationPair and setDefaultRoles hold it
     * while getConfiguration and save take it again on the same thread.
     */
    private ReentrantLock lock = new ReentrantLock();

    private List<String> prePopulatedDefaultRole;

    /**
     * Plexus calls this after injection. It must run before the first getConfiguration call,
     * because the list becomes the default roles of a newly created configuration.
     */
    public void initialize()
        throws InitializationException
    {
        prePopulatedDefaultRole = new ArrayList<String>();
        prePopulatedDefaultRole.add( "ui-basic" );
    }

    @Override
    public void deleteActivationPair( String activationCode )
    {
        lock.lock();
        try
        {
            // Removes only the first pair with a matching code and returns at once, so the loop
            // never goes on over the list it just changed; if nothing matches, nothing is saved.
            for ( CActivationPair activationPair : getConfiguration().getActivationPairs() )
            {
                if ( activationPair.getActivationCode().equals( activationCode ) )
                {
                    getConfiguration().removeActivationPair( activationPair );
                    save();
                    return;
                }
            }
        }
        finally
        {
            lock.unlock();
        }

    }

    @Override
    public List<CActivationPair> listActivationPairs()
    {
        // Callers get a read-only wrapper, so changes must go through createActivationPair or
        // deleteActivationPair, which also save them.
        return Collections.unmodifiableList( this.getConfiguration().getActivationPairs() );
    }

    @Override
    public CActivationPair readActivationPair( String activationCode )
    {
        // Linear scan by exact code match that takes no lock of its own; returns null when no pair
        // has the code.
        for ( CActivationPair activationPair : this.getConfiguration().getActivationPairs() )
        {
            if ( activationPair.getActivationCode().equals( activationCode ) )
            {
                return activationPair;
            }
        }
        return null;
    }

    @Override
    public void save()
    {
        this.lock.lock();
        // Creates the conf directory on the first save, and the output stream replaces the whole
        // file with the current model.
        this.configurationFile.getParentFile().mkdirs();
        Writer fw = null;

        try
        {
            fw = new OutputStreamWriter( new FileOutputStream( this.configurationFile ) );

            NexusAccountXpp3Writer writer = new NexusAccountXpp3Writer();

            writer.write( fw, configuration );

        }
        catch ( IOException e )
        {
            // Write errors are only logged, so a caller that just changed the model keeps that
            // change in memory even when the file was not updated.
            this.getLogger().error( "IOException while storing configuration file", e );
        }
        finally
        {
            if ( fw != null )
            {
                try
                {
                    fw.flush();
                    fw.close();
                }
                catch ( IOException e )
                {
                    // intentional
                }
            }

            this.lock.unlock();
        }
    }

    private com.telralix.nexus.account.persist.model.Configuration getConfiguration()
    {
        // Fast path with no locking once the model is cached.
        if ( this.configuration != null )
        {
            return this.configuration;
        }

        lock.lock();
        Reader fr = null;
        NexusAccountXpp3Reader reader = new NexusAccountXpp3Reader();
        FileInputStream fis = null;
        FileReader r = null;

        try
        {
            r = new FileReader( this.configurationFile );

            // check the stored version before parsing with the current model reader
            Xpp3Dom dom = Xpp3DomBuilder.build( r );

            // For example, a version element reading 1.0.0 sends the file to the upgrader, and its
            // converted model is saved over account.xml after the copy to account.xml.bak. The
            // current reader then reads the file again below.
            if ( !"1.0.1".equals( dom.getChild( "version" ).getValue() ) ) 
            {
                this.configuration = this.upgrader.loadOldConfiguration( this.configurationFile );

                // backup the old configuration
                File backup = new File( configurationFile.getParentFile(), configurationFile.getName() + ".bak" );
                FileUtils.copyFile( configurationFile, backup );

                // save with the new version
                this.save();
            }

            // This runs in both branches, so the cached model is whatever the current reader
            // parses from the file on disk.
            fis = new FileInputStream( this.configurationFile );
            fr = new InputStreamReader( fis );
            this.configuration = reader.read( fr );

        }
        catch ( FileNotFoundException e )
        {
            // No file yet: a new 1.0.1 model with the ui-basic list from initialize is saved, so
            // the next load finds a current file.
            this.configuration = new com.telralix.nexus.account.persist.model.Configuration();
            this.configuration.setVersion( "1.0.1" );
            this.configuration.setDefaultRoles( this.prePopulatedDefaultRole );
            this.save();
        }
        catch ( IOException e )
        {
            // Other read and parse errors are only logged, and the method returns whatever the
            // field holds at that point.
            getLogger().error( "IOException while retrieving configuration file", e );
        }
        catch ( XmlPullParserException e )
        {
            getLogger().error( "Invalid XML Configuration", e );
        }
        catch ( UnsupportedConfigurationVersionException e )
        {
            getLogger().error( "Invalid XML Configuration", e );
        }
        catch ( ConfigurationIsCorruptedException e )
        {
            getLogger().error( "Invalid XML Configuration", e );
        }
        finally
        {
            if ( fr != null )
            {
                try
                {
                    fr.close();
                }
                catch ( IOException e )
                {
                    // intentional
                }
            }
            if ( fis != null )
            {
                try
                {
                    fis.close();
                }
                catch ( IOException e )
                {
                    // intentional
                }
            }
            lock.unlock();
        }
        return this.configuration;
    }

    @Override
    public void createActivationPair( CActivationPair activationPair )
    {
        lock.lock();
        try
        {
            // The add and the save run under one lock hold, so no other locked mutation or save
            // can run between the change and the write.
            this.getConfiguration().addActivationPair( activationPair );
            this.save();
        }
        finally
        {
            lock.unlock();
        }

    }

    @Override
    public void clearCache()
    {
        // Takes no lock; the next getConfiguration call reloads account.xml and runs the version
        // check again.
        this.configuration = null;
    }

    /**
     * @return the defaultRoles
     */
    @Override
    public List<String> getDefaultRoles()
    {
        return Collections.unmodifiableList( this.getConfiguration().getDefaultRoles() );
    }

    /**
     * @param roles the defaultRoles to set
     */
    @Override
    public void setDefaultRoles( List<String> roles )
    {
        this.lock.lock();
        try
        {
            this.getConfiguration().setDefaultRoles( roles );
            this.save();
        }
        finally
        {
            this.lock.unlock();
        }
    }

}
