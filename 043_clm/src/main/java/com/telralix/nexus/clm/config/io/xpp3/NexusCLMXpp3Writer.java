/*
 * Serializes a Configuration model to XML under a root clmConfiguration element, with two-space
 * indentation and newline line endings. Both write methods set up the same serializer and differ
 * only in target. The Writer form leaves the byte encoding to the writer, while the stream form
 * encodes with the model's encoding. writeConfiguration emits version and clmServerUrl only when
 * non-null, then one additionalConfiguration element per property.
 */
package com.telralix.nexus.clm.config.io.xpp3;

import com.telralix.nexus.clm.config.CProperty;
import com.telralix.nexus.clm.config.Configuration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;

import org.codehaus.plexus.util.xml.pull.MXSerializer;
import org.codehaus.plexus.util.xml.pull.XmlSerializer;

public class NexusCLMXpp3Writer {

  /**
   * A null namespace makes every element and attribute unqualified.
   */
  private static final String NAMESPACE = null;

  public void write (Writer writer, Configuration configuration ) throws IOException {
    XmlSerializer serializer = new MXSerializer();
    serializer.setProperty( "http://xmlpull.org/v1/doc/properties.html#serializer-indentation", "  " );
    serializer.setProperty( "http://xmlpull.org/v1/doc/properties.html#serializer-line-separator", "\n" );
    serializer.setOutput( writer );
    serializer.startDocument( configuration.getModelEncoding(), null );
    writeConfiguration( configuration, "clmConfiguration", serializer );
    serializer.endDocument();
  }

  public void write (OutputStream stream, Configuration configuration ) throws IOException {
    XmlSerializer serializer = new MXSerializer();
    serializer.setProperty( "http://xmlpull.org/v1/doc/properties.html#serializer-indentation", "  " );
    serializer.setProperty( "http://xmlpull.org/v1/doc/properties.html#serializer-line-separator", "\n" );
    serializer.setOutput( stream, configuration.getModelEncoding() );
    serializer.startDocument( configuration.getModelEncoding(), null );
    writeConfiguration( configuration, "clmConfiguration", serializer );
    serializer.endDocument();
  }

  private void writeCProperty( CProperty cProperty, String tagName, XmlSerializer serializer )
      throws IOException {
    serializer.startTag( NAMESPACE, tagName );

    if ( ( cProperty.getName() != null ) ){
      serializer.attribute( NAMESPACE, "name", cProperty.getName() );
    }
    // The value becomes element text and the name, when non-null, an attribute: name url with
    // value x gives <additionalConfiguration name="url">x</additionalConfiguration>.
    serializer.text( cProperty.getValue() );

    serializer.endTag( NAMESPACE, tagName );

  }

  private void writeConfiguration( Configuration configuration, String tagName, XmlSerializer serializer )
      throws IOException {
    serializer.startTag( NAMESPACE, tagName );

    if ( configuration.getVersion() != null ){
      serializer.startTag( NAMESPACE, "version" ).text( configuration.getVersion() ).endTag( NAMESPACE, "version" );
    }

    if ( configuration.getClmServerUrl() != null ){
      serializer.startTag( NAMESPACE, "clmServerUrl" ).text( configuration.getClmServerUrl() ).endTag( NAMESPACE,
          "clmServerUrl" );
    }

    // An empty list writes no property elements; the getter creates the list if absent, so it is
    // not null here.
    if ( ( configuration.getAdditionalConfiguration() != null ) && ( configuration.getAdditionalConfiguration().size
        () > 0 ) ){
      Iterator iter = configuration.getAdditionalConfiguration().iterator();
      while ( iter.hasNext() ){
        CProperty property = (CProperty) iter.next();
        writeCProperty( property, "additionalConfiguration", serializer );
      }
    }

    serializer.endTag( NAMESPACE, tagName );
  }

}
