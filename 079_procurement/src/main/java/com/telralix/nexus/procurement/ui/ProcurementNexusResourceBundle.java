/*
 * Publishes the procurement plugin's PNG icons to the Nexus web UI. Nexus finds this bundle
 * through its Plexus registration and calls the override to get a list of static resources. Each
 * resource pairs an image on the plugin's classpath with the URL path it is served at. No state is
 * kept between calls.
 */
package com.telralix.nexus.procurement.ui;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.plugins.rest.AbstractNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.DefaultStaticResource;
import org.sonatype.nexus.plugins.rest.NexusResourceBundle;
import org.sonatype.nexus.plugins.rest.StaticResource;

/**
 * The role makes the container list this class among its NexusResourceBundle components, and the
 * hint "procurement" tells it apart from other bundles of the same role.
 */
@Component( role = NexusResourceBundle.class, hint = "procurement" )
public class ProcurementNexusResourceBundle
    extends AbstractNexusResourceBundle
{
    @Override
    public List<StaticResource> getContributedResouces()
    {
        // A new list is built on each call, so a caller that changes the returned list does not
        // change what later calls return.
        List<StaticResource> result = new ArrayList<StaticResource>();
        // The leading slash makes getResource search from the classpath root, and it returns null
        // if the image is not packaged. The file name stays the same while the public path moves
        // under icons/procurement, so approve.png is served at
        // /static/images/icons/procurement/approve.png.
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/approve.png" ),
                                               "/static/images/icons/procurement/approve.png", "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/disapprove.png" ),
                                               "/static/images/icons/procurement/disapprove.png", "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/runtime.png" ),
                                               "/static/images/icons/procurement/runtime.png", "image/png" ) );
        // The folder, open-folder and leaf groups each hold the same four states: approved,
        // disapproved, undefined and runtime. A new state needs one entry in each group.
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/folder-approved.png" ),
                                               "/static/images/icons/procurement/folder-approved.png", "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/folder-disapproved.png" ),
                                               "/static/images/icons/procurement/folder-disapproved.png", "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/folder-undefined.png" ),
                                               "/static/images/icons/procurement/folder-undefined.png", "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/folder-runtime.png" ),
                                               "/static/images/icons/procurement/folder-runtime.png", "image/png" ) );
        // The open-folder icons are a separate set from the closed ones, so a tree can show a
        // different icon for each.
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/folder-open-approved.png" ),
                                               "/static/images/icons/procurement/folder-open-approved.png",
                                               "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/folder-open-disapproved.png" ),
                                               "/static/images/icons/procurement/folder-open-disapproved.png",
                                               "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/folder-open-undefined.png" ),
                                               "/static/images/icons/procurement/folder-open-undefined.png",
                                               "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/folder-open-runtime.png" ),
                                               "/static/images/icons/procurement/folder-open-runtime.png", "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/leaf-approved.png" ),
                                               "/static/images/icons/procurement/leaf-approved.png", "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/leaf-disapproved.png" ),
                                               "/static/images/icons/procurement/leaf-disapproved.png", "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/leaf-undefined.png" ),
                                               "/static/images/icons/procurement/leaf-undefined.png", "image/png" ) );
        result.add( new DefaultStaticResource( getClass().getResource( "/static/images/leaf-runtime.png" ),
                                               "/static/images/icons/procurement/leaf-runtime.png", "image/png" ) );
        // Fifteen entries are returned in the order they were added, every one with type
        // image/png.
        return result;
    }
}
