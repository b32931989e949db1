/*
 * Reads an account settings file into the 1.0.0 model, using the same element layout as the
 * current reader: version, activationPair entries under activationPairs, and defaultRole entries
 * under defaultRoles. Neither the root element's name nor the version value is checked, so any
 * file of that shape loads.
 */
package com.telralix.nexus.account.persist.model.v1_0_0.io.xpp3;

import java.io.IOException;
import java.io.Reader;

import com.telralix.nexus.account.persist.model.v1_0_0.CActivationPair;
import com.telralix.nexus.account.persist.model.v1_0_0.Configuration;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * Reads the account settings file of version 1.0.0.
 */
public class NexusAccountXpp3Reader
{
    public Configuration read( Reader reader )
        throws IOException, XmlPullParserException
    {
        Xpp3Dom root = Xpp3DomBuilder.build( reader );
        Configuration configuration = new Configuration();
        configuration.setVersion( text( root, "version" ) );
        Xpp3Dom pairs = root.getChild( "activationPairs" );
        // An absent section leaves its list empty, and an absent field inside a pair becomes null.
        if ( pairs != null )
        {
            for ( Xpp3Dom child : pairs.getChildren( "activationPair" ) )
            {
                CActivationPair pair = new CActivationPair();
                pair.setAcountId( text( child, "acountId" ) );
                pair.setActivationCode( text( child, "activationCode" ) );
                configuration.addActivationPair( pair );
            }
        }
        Xpp3Dom roles = root.getChild( "defaultRoles" );
        if ( roles != null )
        {
            for ( Xpp3Dom child : roles.getChildren( "defaultRole" ) )
            {
                // Roles go straight into the live list returned by getDefaultRoles, bypassing the
                // copying setter.
                configuration.getDefaultRoles().add( child.getValue() );
            }
        }
        return configuration;
    }

    private static String text( Xpp3Dom parent, String name )
    {
        Xpp3Dom child = parent.getChild( name );
        return child == null ? null : child.getValue();
    }
}
