/*
 * Turns a Configuration tree into indented XML by walking it from the top down. Each public write
 * sets up an MXSerializer, opens the document and calls writeConfiguration, which hands each
 * repository to writeCProcuredRepository, then each artifact to writeCProcuredArtifact, then each
 * rule property to writeCRuleProperty. Every method writes to the one serializer passed down and
 * closes exactly the tag it opened, so the nesting stays balanced. Null strings, zero timestamps
 * and empty lists produce no element at all.
 */
package com.telralix.nexus.procurement.persist.model.io.xpp3;

import com.telralix.nexus.procurement.persist.model.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;
import com.telralix.nexus.procurement.persist.model.CRuleProperty;
import com.telralix.nexus.procurement.persist.model.Configuration;

import java.util.Iterator;

import org.codehaus.plexus.util.xml.pull.MXSerializer;
import org.codehaus.plexus.util.xml.pull.XmlSerializer;

public class NexusProcurementXpp3Writer
{

  //--------------------------/
  //- Class/Member Variables -/
  //--------------------------/

    private static final String NAMESPACE = null;

  //-----------/
  //- Methods -/
  //-----------/

  /**
   * Method write
   * 
   * @param writer
   * @param configuration
   */
  public void write( java.io.Writer writer, Configuration configuration )
    throws java.io.IOException
  {
    // Two-space indentation and a plain newline separator put each element on its own line.
    XmlSerializer serializer = new MXSerializer();
    serializer.setProperty( "http://xmlpull.org/v1/doc/properties.html#serializer-indentation", "  " );
    serializer.setProperty( "http://xmlpull.org/v1/doc/properties.html#serializer-line-separator", "\n" );
    // With a character Writer the writer itself does the encoding; the model's encoding only goes
    // into the XML header.
    serializer.setOutput( writer );
    // Writes the XML declaration with the model's encoding; the null standalone argument leaves
    // that attribute out.
    serializer.startDocument( configuration.getModelEncoding(), null );
    
    
    // The root element is always named procurementConfiguration; the tag name is passed in, so
    // each nested type can be written under any name.
    this.writeConfiguration( configuration, "procurementConfiguration", serializer );
    
    

    // Closes any tags still open and flushes, so buffered text reaches the output only once this
    // has run.
    serializer.endDocument();
  } //-- void write( java.io.Writer , Configuration )

  /**
   * Method write
   * 
   * @param stream
   * @param configuration
   */
  public void write( java.io.OutputStream stream, Configuration configuration )
    throws java.io.IOException
  {
    XmlSerializer serializer = new MXSerializer();
    serializer.setProperty( "http://xmlpull.org/v1/doc/properties.html#serializer-indentation", "  " );
    serializer.setProperty( "http://xmlpull.org/v1/doc/properties.html#serializer-line-separator", "\n" );
    // Here the serializer encodes the bytes itself with the model's encoding, so the bytes match
    // the declared header.
    serializer.setOutput( stream, configuration.getModelEncoding() );
    serializer.startDocument( configuration.getModelEncoding(), null );
    
    
    this.writeConfiguration( configuration, "procurementConfiguration", serializer );
    
    

    serializer.endDocument();
  } //-- void write( java.io.OutputStream , Configuration )
  
  /**
   * Method writeCProcuredArtifact
   * 
   * @param cProcuredArtifact
   */
  private void writeCProcuredArtifact( CProcuredArtifact cProcuredArtifact, String tagName, XmlSerializer serializer )
    throws java.io.IOException
  {
    // Children follow a fixed order. For example, an artifact with id "a1", no other fields set,
    // no rules and both timestamps 0 writes only an id element and a version element holding
    // 2.8.0.
    serializer.startTag( NAMESPACE, tagName );
    
    if ( cProcuredArtifact.getId() != null )
    {
        serializer.startTag( NAMESPACE, "id" ).text( cProcuredArtifact.getId() ).endTag( NAMESPACE, "id" );
    }

    if ( cProcuredArtifact.getType() != null )
    {
        serializer.startTag( NAMESPACE, "type" ).text( cProcuredArtifact.getType() ).endTag( NAMESPACE, "type" );
    }

    if ( cProcuredArtifact.getGroupId() != null )
    {
        serializer.startTag( NAMESPACE, "groupId" ).text( cProcuredArtifact.getGroupId() ).endTag( NAMESPACE, "groupId" );
    }

    if ( cProcuredArtifact.getArtifactId() != null )
    {
        serializer.startTag( NAMESPACE, "artifactId" ).text( cProcuredArtifact.getArtifactId() ).endTag( NAMESPACE, "artifactId" );
    }

    if ( cProcuredArtifact.getVersion() != null )
    {
        serializer.startTag( NAMESPACE, "version" ).text( cProcuredArtifact.getVersion() ).endTag( NAMESPACE, "version" );
    }

    // getRuleProperties never returns null and stores an empty list as a side effect, so only the
    // size test decides; an empty list writes no ruleProperties wrapper.
    if ( ( cProcuredArtifact.getRuleProperties() != null ) && ( cProcuredArtifact.getRuleProperties().size() > 0 ) )
    {
        serializer.startTag( NAMESPACE, "ruleProperties" );
        // A raw Iterator needs the cast below; a list holding something other than CRuleProperty
        // fails here with ClassCastException.
        Iterator iter = cProcuredArtifact.getRuleProperties().iterator();
        while ( iter.hasNext() )
        {
            CRuleProperty o = (CRuleProperty) iter.next();
            this.writeCRuleProperty( o, "ruleProperty", serializer );
        }

        serializer.endTag( NAMESPACE, "ruleProperties" );
    }
    
    if ( cProcuredArtifact.getResolutionCreatedBy() != null )
    {
        serializer.startTag( NAMESPACE, "resolutionCreatedBy" ).text( cProcuredArtifact.getResolutionCreatedBy() ).endTag( NAMESPACE, "resolutionCreatedBy" );
    }

    // Timestamps are written only when nonzero, as decimal text, so 1700 becomes the text 1700 and
    // 0 writes nothing.
    if ( cProcuredArtifact.getResolutionCreated() != 0 )
    {
        serializer.startTag( NAMESPACE, "resolutionCreated" ).text( String.valueOf( cProcuredArtifact.getResolutionCreated() ) ).endTag( NAMESPACE, "resolutionCreated" );
    }

    if ( cProcuredArtifact.getResolutionModifiedBy() != null )
    {
        serializer.startTag( NAMESPACE, "resolutionModifiedBy" ).text( cProcuredArtifact.getResolutionModifiedBy() ).endTag( NAMESPACE, "resolutionModifiedBy" );
    }

    if ( cProcuredArtifact.getResolutionModified() != 0 )
    {
        serializer.startTag( NAMESPACE, "resolutionModified" ).text( String.valueOf( cProcuredArtifact.getResolutionModified() ) ).endTag( NAMESPACE, "resolutionModified" );
    }

    
    serializer.endTag( NAMESPACE, tagName );
  } //-- void writeCProcuredArtifact( CProcuredArtifact )

  /**
   * Method writeCProcuredRepository
   * 
   * @param cProcuredRepository
   */
  private void writeCProcuredRepository( CProcuredRepository cProcuredRepository, String tagName, XmlSerializer serializer )
    throws java.io.IOException
  {
    serializer.startTag( NAMESPACE, tagName );
    
    if ( cProcuredRepository.getRepositoryId() != null )
    {
        serializer.startTag( NAMESPACE, "repositoryId" ).text( cProcuredRepository.getRepositoryId() ).endTag( NAMESPACE, "repositoryId" );
    }

    if ( cProcuredRepository.getTargetClassId() != null )
    {
        serializer.startTag( NAMESPACE, "targetClassId" ).text( cProcuredRepository.getTargetClassId() ).endTag( NAMESPACE, "targetClassId" );
    }

    if ( cProcuredRepository.getTargetId() != null )
    {
        serializer.startTag( NAMESPACE, "targetId" ).text( cProcuredRepository.getTargetId() ).endTag( NAMESPACE, "targetId" );
    }

    // The procuredArtifacts wrapper appears only with at least one artifact, and each artifact is
    // written as a procuredArtifact element in list order.
    if ( ( cProcuredRepository.getProcuredArtifacts() != null ) && ( cProcuredRepository.getProcuredArtifacts().size() > 0 ) )
    {
        serializer.startTag( NAMESPACE, "procuredArtifacts" );
        Iterator iter = cProcuredRepository.getProcuredArtifacts().iterator();
        while ( iter.hasNext() )
        {
            CProcuredArtifact o = (CProcuredArtifact) iter.next();
            this.writeCProcuredArtifact( o, "procuredArtifact", serializer );
        }

        serializer.endTag( NAMESPACE, "procuredArtifacts" );
    }
    
    
    serializer.endTag( NAMESPACE, tagName );
  } //-- void writeCProcuredRepository( CProcuredRepository )

  /**
   * Method writeCRuleProperty
   * 
   * @param cRuleProperty
   */
  private void writeCRuleProperty( CRuleProperty cRuleProperty, String tagName, XmlSerializer serializer )
    throws java.io.IOException
  {
    // Key and value are each written only when not null, so a property with both null writes an
    // empty ruleProperty element.
    serializer.startTag( NAMESPACE, tagName );
    
    if ( cRuleProperty.getKey() != null )
    {
        serializer.startTag( NAMESPACE, "key" ).text( cRuleProperty.getKey() ).endTag( NAMESPACE, "key" );
    }

    if ( cRuleProperty.getValue() != null )
    {
        serializer.startTag( NAMESPACE, "value" ).text( cRuleProperty.getValue() ).endTag( NAMESPACE, "value" );
    }

    
    serializer.endTag( NAMESPACE, tagName );
  } //-- void writeCRuleProperty( CRuleProperty )

  /**
   * Method writeConfiguration
   * 
   * @param configuration
   */
  private void writeConfiguration( Configuration configuration, String tagName, XmlSerializer serializer )
    throws java.io.IOException
  {
    serializer.startTag( NAMESPACE, tagName );
      
    // Version defaults to a non-null value in Configuration, so it is written unless a caller has
    // set it to null.
    if ( configuration.getVersion() != null )
    {
        serializer.startTag( NAMESPACE, "version" ).text( configuration.getVersion() ).endTag( NAMESPACE, "version" );
    }

    // Repositories are written in list order under a procuredRepositories wrapper, which is left
    // out when the list is empty.
    if ( ( configuration.getProcuredRepositories() != null ) && ( configuration.getProcuredRepositories().size() > 0 ) )
    {
        serializer.startTag( NAMESPACE, "procuredRepositories" );
        Iterator iter = configuration.getProcuredRepositories().iterator();
        while ( iter.hasNext() )
        {
            CProcuredRepository o = (CProcuredRepository) iter.next();
            this.writeCProcuredRepository( o, "procuredRepository", serializer );
        }

        serializer.endTag( NAMESPACE, "procuredRepositories" );
    }

    
    serializer.endTag( NAMESPACE, tagName );
  } //-- void writeConfiguration( Configuration )

    
}
