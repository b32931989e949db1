package com.telralix.nexus.plugins.configurationbackup.descriptors;

/**
 * Interface used by {@link ConfigurationBackupTaskDescriptorImpl} to create a unique id.
 */
public interface ConfigurationBackupTaskDescriptor
{
    /**
     * Same string as the hint ConfigurationBackupTask is registered under.
     */
    String ID = "ConfigurationBackupTask";
}
