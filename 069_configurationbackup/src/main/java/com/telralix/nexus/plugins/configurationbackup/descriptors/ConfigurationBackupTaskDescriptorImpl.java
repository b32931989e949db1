/*
 * Describes the backup task to the scheduler: its id comes from the interface constant, its name
 * reuses the description text, and it offers one numeric form field. That field's id is the
 * parameter key the task reads to decide how many old zip files to keep.
 */
package com.telralix.nexus.plugins.configurationbackup.descriptors;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.tasks.descriptors.AbstractScheduledTaskDescriptor;
import org.sonatype.nexus.tasks.descriptors.ScheduledTaskDescriptor;

/**
 * A {@link ScheduledTaskDescriptor} that allows for the specification of periodic config file backups. User can provide the number of backups to keep. Older
 * backups will be deleted.
 */
@Component( role = ScheduledTaskDescriptor.class, hint = "ConfigurationBackup", description = ConfigurationBackupTaskDescriptorImpl.DESCRIPTION )
public class ConfigurationBackupTaskDescriptorImpl
    extends AbstractScheduledTaskDescriptor
    implements ConfigurationBackupTaskDescriptor
{
    static final String DESCRIPTION = "Backup all Nexus Configuration Files";

    static public final String BACKUPS_TO_KEEP_FIELD_ID = "BackupsToKeep";

    /**
     * The pattern accepts a positive integer with no leading zero, or exactly -1, so "10" and "-1"
     * pass while "0", "05" and "-2" fail.
     */
    private final NumberTextFormField backupToKeepField = new NumberTextFormField( BACKUPS_TO_KEEP_FIELD_ID, "Backups to Keep",
        "Max # of backups to keep.", false, "^[1-9]+[0-9]*$|-1" );

    public String getId()
    {
        return ID;
    }

    public String getName()
    {
        return DESCRIPTION;
    }

    /**
     * Builds a new list on each call, always holding the same single field instance.
     */
    public List<FormField> formFields()
    {
        List<FormField> fields = new ArrayList<FormField>();

        fields.add( backupToKeepField );

        return fields;
    }
}
