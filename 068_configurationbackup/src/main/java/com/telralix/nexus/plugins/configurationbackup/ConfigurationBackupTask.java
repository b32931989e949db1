/*
 * Scheduled task that zips the whole configuration directory into a timestamped file under the
 * working "backup" directory. doRun checks the license feature and validates the backups-to-keep
 * count. It then calls getBackupDir, which prunes the oldest archives or creates the directory,
 * before it names and writes the new archive. getBackupsToKeep reads the count from the task
 * parameters, defaults to 50, and is read twice per run. The injected archiver is held as a field
 * and is given the source directory and the destination on each run.
 */
package com.telralix.nexus.plugins.configurationbackup;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;

import org.codehaus.plexus.archiver.Archiver;
import org.codehaus.plexus.util.StringUtils;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.nexus.util.file.DirSupport;

/**
 * Configuration Backup Task.
 */
@Named( "ConfigurationBackupTask" )
public class ConfigurationBackupTask
    extends AbstractNexusTask<Object>
{

    private static final String CONFIGURATION_BACKUP_ACTION = "Configuration Backup";

    private static final int DEFAULT_BACKUPS_TO_KEEP = 50;

    private static final String BACKUP_FILENAME = "nexus-configuration-backup";

    private static final String BACKUP_TYPE = "zip";

    /**
     * Zero-padded year-to-second stamp, so backup names sort as strings in time order; one static
     * instance serves every task instance.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat( "yyyyMMdd.HHmmss");

    private final Archiver archiver;

    private final ApplicationConfiguration applicationConfiguration;

    private final ProductLicenseManager licenseManager;

    private final Feature feature;

    @Inject
    public ConfigurationBackupTask(final @Named( "local-zip" ) Archiver archiver,
                                   final ApplicationConfiguration applicationConfiguration,
                                   final ProductLicenseManager licenseManager,
                                   final @Named( "ConfigurationBackup" ) Feature feature )
    {
        this.archiver = Preconditions.checkNotNull( archiver );
        this.applicationConfiguration = Preconditions.checkNotNull( applicationConfiguration );
        this.licenseManager = Preconditions.checkNotNull( licenseManager );
        this.feature = Preconditions.checkNotNull( feature );
    }

    @Override
    protected String getAction()
    {
        return CONFIGURATION_BACKUP_ACTION;
    }

    @Override
    protected String getMessage()
    {
        return "Backing up all Nexus configuration files.";
    }

    @Override
    protected Object doRun()
        throws Exception
    {
        // The license and feature check comes ahead of any pruning or writing.
        licenseManager.verifyLicenseAndFeature( feature );

        final int backupsToKeep = getBackupsToKeep();
        // Only -1 (keep everything) and positive counts get past here; 0 or anything below -1 ends
        // the run, and a non-numeric parameter already fails inside Integer.parseInt.
        if ( backupsToKeep == 0 /* nothing to do */
                || backupsToKeep < -1 /* invalid number */)
        {
            throw new IllegalArgumentException( "Invalid number of backups to be kept.  Must be positive or -1!" );
        }

        // getBackupDir deletes old archives before the new file is named and written, so the new
        // one fits within the limit.
        File backupDir = getBackupDir();
        File backupFile = getBackupFile( backupDir );
        File configurationDir = applicationConfiguration.getConfigurationDirectory();

        // archive the whole configuration directory
        archiver.addDirectory(configurationDir);
        archiver.setDestFile( backupFile );

        // Writes the archive of the configuration directory to backupFile; the task returns no
        // result value.
        archiver.createArchive();

        return null;
    }

    /**
     * Constructs a file name of the following pattern:
     * <p/>
     * nexus-configuration-backup-yyyyMMdd.HHmmss.zip
     * 
     * @param backupDir Backup directory to place the backup file in
     * @return File to place the backup into.
     */
    private File getBackupFile( final File backupDir )
    {
        // The stamp is the current local time to the second, placed between the fixed prefix and
        // the ".zip" suffix.
        StringBuilder backupName = new StringBuilder();
        backupName.append( BACKUP_FILENAME ).append( '-' ).append( DATE_FORMAT.format( new Date() ) ).append( '.' ).append( BACKUP_TYPE );

        return new File( backupDir, backupName.toString() );
    }

    private File getBackupDir()
        throws IOException
    {
        // Resolves the "backup" subfolder of the working directory; pruning happens only when it
        // already exists as a directory, otherwise it is created empty.
        File backupDir = applicationConfiguration.getWorkingDirectory( "backup" );

        if ( backupDir.isDirectory() )
        {
            // List of current backup files
            final File[] configBackups =
                backupDir.listFiles( new FileFilter()
                {
                    public boolean accept( final File file )
                    {
                        if ( file.isDirectory() )
                        {
                            return false;
                        }

                        final String name = file.getName();
                        // Any regular file whose name starts with the backup prefix and ends in
                        // "zip" counts as a backup and can be deleted.
                        return name.startsWith( BACKUP_FILENAME ) && name.endsWith( BACKUP_TYPE );
                    }
                } );

            // Name order equals time order because of the fixed-width stamp, so index 0 is the
            // oldest backup.
            Arrays.sort( configBackups, new Comparator<File>()
            {
                @Override
                public int compare( File o1, File o2 )
                {
                    return o1.getName().compareTo( o2.getName() );
                }
            } );

            final int backupsToKeep = getBackupsToKeep();

            // -1 is keep all, no need to cleanup old backups
            if ( backupsToKeep > 0 )
            {
                // Deletes the overplus + 1 oldest files so the new archive lands exactly at the
                // limit: with a limit of 50 and 52 files, overplus is 2, three are deleted, 49
                // remain and the new one makes 50; with 49 files overplus is -1 and nothing is
                // deleted.
                int overplus = configBackups.length - backupsToKeep;
                // delete all backups beyond maxBackups, that is -1, as we will backup now
                if ( overplus >= 0 )
                {
                    for ( int i = 0; i < overplus + 1; i++ )
                    {
                        configBackups[i].delete();
                    }
                }
            }
        }
        else
        {
            // the backup directory does not exist, create it
            DirSupport.mkdir( backupDir.toPath() );
        }
        return backupDir;
    }

    private int getBackupsToKeep()
    {
        // The key is the same string as the descriptor's BACKUPS_TO_KEEP_FIELD_ID form field.
        final String param = getParameters().get( "BackupsToKeep" );
        if ( StringUtils.isEmpty(param) )
        {
            // A null or empty parameter falls back to keeping 50 backups.
            return DEFAULT_BACKUPS_TO_KEEP;
        }
        else
        {
            return Integer.parseInt( param );
        }
    }
}
