/*
 * Turns a Configuration into a nexusAccount element tree and writes it in one go, keeping list
 * order. The activationPairs and defaultRoles elements are always written, even when empty. add
 * drops any null value, so a null field is read back as null by the reader.
 */
package com.telralix.nexus.account.persist.model.io.xpp3;

import java.io.IOException;
import java.io.Writer;

import com.telralix.nexus.account.persist.model.CActivationPair;
import com.telralix.nexus.account.persist.model.Configuration;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomWriter;

/**
 * Writes the account settings file, in the shape NexusAccountXpp3Reader reads.
 */
public class NexusAccountXpp3Writer
{
    public void write( Writer writer, Configuration configuration )
        throws IOException
    {
        Xpp3Dom root = new Xpp3Dom( "nexusAccount" );
        add( root, "version", configuration.getVersion() );
        Xpp3Dom pairs = new Xpp3Dom( "activationPairs" );
        for ( CActivationPair pair : configuration.getActivationPairs() )
        {
            Xpp3Dom child = new Xpp3Dom( "activationPair" );
            add( child, "acountId", pair.getAcountId() );
            add( child, "activationCode", pair.getActivationCode() );
            pairs.addChild( child );
        }
        root.addChild( pairs );
        Xpp3Dom roles = new Xpp3Dom( "defaultRoles" );
        for ( String role : configuration.getDefaultRoles() )
        {
            add( roles, "defaultRole", role );
        }
        root.addChild( roles );
        Xpp3DomWriter.write( writer, root );
    }

    /**
     * Skipping null values keeps the file free of empty elements. For example, a pair with a null
     * acountId is written with only its activationCode child.
     */
    private static void add( Xpp3Dom parent, String name, String value )
    {
        if ( value != null )
        {
            Xpp3Dom child = new Xpp3Dom( name );
            child.setValue( value );
            parent.addChild( child );
        }
    }
}
