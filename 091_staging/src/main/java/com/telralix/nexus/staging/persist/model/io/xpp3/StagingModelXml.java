package com.telralix.nexus.staging.persist.model.io.xpp3;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * Reads and writes a staging model (current or older version) as XML: the root element
 * "stagingConfiguration" holds one element per field of the model, and list items are named after
 * their class ("CProfile" gives "profile").
 */
public final class StagingModelXml
{
    private final XStream xstream;

    /**
     * @param root the model's Configuration class
     * @param items the classes that appear in its lists
     */
    public StagingModelXml( Class<?> root, Class<?>... items )
    {
        // builds objects through their constructors, so defaults of fields absent from the file hold
        xstream = new XStream( new PureJavaReflectionProvider() );
        xstream.allowTypesByWildcard( new String[] { root.getPackage().getName() + ".**" } );
        xstream.addDefaultImplementation( ArrayList.class, List.class );
        xstream.alias( "stagingConfiguration", root );
        for ( Class<?> item : items )
        {
            String name = item.getSimpleName().substring( 1 );
            xstream.alias( Character.toLowerCase( name.charAt( 0 ) ) + name.substring( 1 ), item );
        }
    }

    /**
     * A strict read fails on elements the model does not know; a lax one skips them.
     */
    public <T> T read( Reader reader, boolean strict, Class<T> type )
        throws XmlPullParserException
    {
        if ( !strict )
        {
            xstream.ignoreUnknownElements();
        }
        try
        {
            return type.cast( xstream.fromXML( reader ) );
        }
        catch ( XStreamException | ClassCastException e )
        {
            throw new XmlPullParserException( e.getMessage(), null, e );
        }
    }

    public void write( Writer writer, Object configuration, String encoding )
    {
        try
        {
            writer.write( "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n" );
            xstream.toXML( configuration, writer );
            writer.write( "\n" );
        }
        catch ( java.io.IOException e )
        {
            throw new XStreamException( e );
        }
    }
}
