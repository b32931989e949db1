/*
 * Describes the configuration backup task to the scheduler: its id, its display name and one
 * optional numeric field that limits how many backups the task keeps.
 */
package com.telralix.nexus.plugins.configurationbackup.descriptors;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.NumberTextFormField;
import org.sonatype.nexus.tasks.descriptors.AbstractScheduledTaskDescriptor;

/**
 * Configuration Backup.
 */
@Named("ConfigurationBackup")
@Singleton
public class ConfigurationBackupTaskDescriptorImpl
    extends AbstractScheduledTaskDescriptor
    implements ConfigurationBackupTaskDescriptor
{

    final static String DESCRIPTION = "Backup all Nexus Configuration Files";

    /**
     * Id of the form field holding the number of backups to keep.
     */
    public static final String BACKUPS_TO_KEEP_FIELD_ID = "BackupsToKeep";

    /**
     * Matches -1 or a positive integer without leading zeros: "7" and "120" pass, while "0", "05"
     * and "-2" fail.
     */
    private static final String NUMBERS_POSITIVE_AND_MINUS_ONE = "^[1-9]+[0-9]*$|-1"; // only -1 and positive numbers

    /**
     * The field is not required, so leaving it blank makes the task use its default of 50.
     */
    private final NumberTextFormField backupToKeepField =
        new NumberTextFormField( BACKUPS_TO_KEEP_FIELD_ID, "Backups to Keep", "Max # of backups to keep.", false, NUMBERS_POSITIVE_AND_MINUS_ONE );

    public ConfigurationBackupTaskDescriptorImpl()
    {
    }

    public String getId()
    {
        // Same string as the task's @Named value.
        return "ConfigurationBackupTask";
    }

    public String getName()
    {
        return DESCRIPTION;
    }

    public List<FormField> formFields()
    {
        // A fresh list is built on each call around the single shared field instance.
        final List<FormField> fields = new ArrayList<FormField>();
        fields.add( backupToKeepField );
        return fields;
    }

}
