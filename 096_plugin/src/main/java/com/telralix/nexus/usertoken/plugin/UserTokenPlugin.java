/*
 * Names this plugin to PluginIdentity by group and artifact ID, and derives from "usertoken" the
 * prefixes used for configuration keys, REST paths and permissions. The eager-singleton binding
 * creates it at startup rather than on first use.
 */
package com.telralix.nexus.usertoken.plugin;

import com.telralix.nexus.pluginkit.support.PluginIdentity;

import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.NonNls;
import org.sonatype.inject.EagerSingleton;

@Named
@EagerSingleton
public class UserTokenPlugin
    extends PluginIdentity
{
    @NonNls
    public static final String ID_PREFIX = "usertoken";

    @NonNls
    public static final String GROUP_ID = "com.telralix.nexus.usertoken";

    @NonNls
    public static final String ARTIFACT_ID = "nexus-usertoken-plugin";

    /**
     * Only the opening of a "${...}" placeholder, so users append a key and the closing brace, as
     * EncodingStrategyProvider does with CPREFIX.
     */
    @NonNls
    public static final String CONFIG_PREFIX = "${" + ID_PREFIX;

    @NonNls
    public static final String REST_PREFIX = "/" + ID_PREFIX;

    @NonNls
    public static final String PERMISSION_PREFIX = "nexus:" + ID_PREFIX + ":";

    @Inject
    public UserTokenPlugin() throws Exception {
        super(GROUP_ID, ARTIFACT_ID);
    }
}
