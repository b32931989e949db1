package com.telralix.nexus.pluginkit.support;

/**
 * Identity of a plugin built on the plugin-kit: its id is the artifact id, its version the one its
 * jar records in META-INF/maven/<groupId>/<artifactId>/pom.properties (null when missing).
 */
public class PluginIdentity
    extends org.sonatype.nexus.plugin.PluginIdentity
{
    public PluginIdentity(final String groupId, final String artifactId) throws Exception {
        super(groupId, artifactId);
    }
}
