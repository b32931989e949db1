package com.telralix.nexus.plugins.configurationbackup;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.codehaus.plexus.archiver.Archiver;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.util.StringUtils;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.scheduling.SchedulerTask;

import com.telralix.nexus.plugins.configurationbackup.descriptors.ConfigurationBackupTaskDescriptorImpl;
import com.telralix.nexus.plugins.configurationbackup.license.ConfigurationBackupFeature;

/**
 * Copies the content of the configuration directory to a zip file. Naming convention is
 * {@link ConfigurationBackupTask#BACKUP_FILENAME}-<yyyyMMdd.HHmmss>.zip
 */
@Component( role = SchedulerTask.class, hint = "ConfigurationBackupTask", instantiationStrategy = "per-lookup" )
public class ConfigurationBackupTask
    extends AbstractNexusTask<Object>
{
    private static final String CONFIGURATION_BACKUP_ACTION = "Configuration Backup";

    /**
     * Used when the task parameter is missing or empty.
     */
    private static final int DEFAULT_BACKUPS_TO_KEEP = 50;

    private static final String BACKUP_FILENAME = "nexus-configuration-backup";

    private static final String BACKUP_TYPE = "zip";

    /**
     * Zero-padded fields, most significant first, so names sort in time order. Two runs in the
     * same second produce the same file name.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat( "yyyyMMdd.HHmmss" );

    /**
     * BACKUP_TYPE is both the archiver hint and the file extension. Changing it changes the format
     * and which files count as backups.
     */
    @Requirement( role = Archiver.class, hint = BACKUP_TYPE )
    private Archiver archiver;

    @Requirement
    private ApplicationConfiguration applicationConfiguration;

    @Requirement( role = ProductLicenseManager.class )
    private ProductLicenseManager licenseManager;

    /**
     * Resolved by ConfigurationBackupFeature.ID, so this is the component registered under that
     * hint.
     */
    @Requirement( role = Feature.class, hint = ConfigurationBackupFeature.ID )
    private Feature feature;

    /**
     * @see org.sonatype.nexus.scheduling.NexusTask#getAction()
     */
    protected String getAction()
    {
        return CONFIGURATION_BACKUP_ACTION;
    }

    /**
     * @see org.sonatype.nexus.scheduling.NexusTask#getMessage()
     */
    protected String getMessage()
    {
        return "Backing up all Nexus configuration files.";
    }

    /**
     * Execute the backup. One time on the current thread.
     */
    @Override
    protected Object doRun()
        throws Exception
    {
        // Checked before anything else, so without a valid license no old backups are deleted and
        // no archive is written.
        licenseManager.verifyLicenseAndFeature( feature );

        int backupsToKeep = getBackupsToKeep();

        // Only positive counts or -1 are accepted; -1 means keep every backup. This check runs
        // before getBackupDir, which may delete files.
        if( backupsToKeep == 0 || backupsToKeep < -1 ) { throw new IllegalArgumentException(
            "Invalid number of backups to be kept.  Must be positive or -1!" );
        }

        // get all the info needed to perform the backup

        File backupDir = getBackupDir();
        // getBackupDir prunes old backups before this archive exists, leaving room for exactly one
        // more.
        File backupFile = getBackupFile( backupDir );
        File configurationDir = applicationConfiguration.getConfigurationDirectory();

        // add a directory for backing up
        archiver.addDirectory( configurationDir );

        // tell it what file to archive the directory into
        archiver.setDestFile( backupFile );

        // archive
        archiver.createArchive();

        return null;
    }

    /**
     * Returns a zip file in the backup directory.
     *
     * @param backupDir The directory where the backup will reside.
     * @return A zip file.
     */
    private File getBackupFile( File backupDir )
    {
        StringBuilder backupName = new StringBuilder();

        backupName.append( BACKUP_FILENAME );
        backupName.append( '-' );
        backupName.append( DATE_FORMAT.format( new Date() ) );
        backupName.append( '.' );
        backupName.append( BACKUP_TYPE );

        return new File( backupDir, backupName.toString() );
    }

    /**
     * Get (or create) the backup directory.
     *
     * @return The backup dir.
     * @throws IOException
     */
    private File getBackupDir()
        throws IOException
    {
        // create or get the directory the backups are stored in
        File backupDir = applicationConfiguration.getWorkingDirectory( "backup" );

        if( backupDir.isDirectory() )
        {
            // delete old backups
            // in case backups to keep is -1, do not delete anything
            // otherwise, delete the oldest backups to make space for 1 more backup
            // to keep ONLY <backupsToKeep> most recent backups

            // get a list of all files in the backup dir
            File[] configBackups = backupDir.listFiles(new FileFilter()
            {
                public boolean accept( File file )
                {
                    // not interested in directories
                    if( file.isDirectory() )
                    {
                        return false;
                    }

                    String name = file.getName();

                    // The suffix check has no dot, so any name with the prefix that ends in "zip"
                    // is treated as a backup and may be deleted.
                    return name.startsWith( BACKUP_FILENAME ) && name.endsWith( BACKUP_TYPE );
                }
            } );

            // the timestamp in the names makes this sort put the oldest backups first
            Arrays.sort( configBackups, new Comparator<File>()
            {
                public int compare( File o1, File o2 )
                {
                    return o1.getName().compareTo( o2.getName() );
                }
            } );

            int backupsToKeep = getBackupsToKeep();

            // Skipped for -1, so unlimited backups accumulate.
            if( backupsToKeep > 0 )
            {
                // With 50 to keep and 50 existing, overplus is 0 and one file is deleted. With 52
                // existing, overplus is 2 and three are deleted. Either way 49 remain, plus the
                // new one.
                int overplus = configBackups.length - backupsToKeep;

                if( overplus >= 0 )
                {
                    // delete the ones that push us over the limit
                    for( int i = 0 ; i < overplus + 1 ; i++ )
                    {
                        configBackups[i].delete();
                    }
                }
            }
        }
        else
        {
            // need to make it along with any necessary dirs
            backupDir.mkdirs();
        }

        // return the existing backup dir or the new one
        return backupDir;
    }

    /**
     * Returns the backups to keep setting for this task.
     *
     * @return The most backups allowed.
     */
    @SuppressWarnings( "unchecked" )
    private int getBackupsToKeep()
    {
        // The key must match the descriptor's field id, or the stored value is never read.
        String param = getParameters().get( ConfigurationBackupTaskDescriptorImpl.BACKUPS_TO_KEEP_FIELD_ID );

        if( StringUtils.isEmpty( param ) )
        {
            return DEFAULT_BACKUPS_TO_KEEP;
        }

        // A non-numeric value throws NumberFormatException and fails the run.
        return Integer.parseInt( param );
    }
}
