/*
 * Builds the whole input into an Xpp3Dom tree first and then walks it from the root down:
 * repositories under procuredRepositories, each repository's artifacts under procuredArtifacts,
 * and each artifact's key/value pairs under ruleProperties. Small helpers treat a missing wrapper
 * as an empty list, a missing text element as null and a missing number as 0.
 */
package com.telralix.nexus.procurement.persist.model.io.xpp3;

import com.telralix.nexus.procurement.persist.model.CProcuredArtifact;
import com.telralix.nexus.procurement.persist.model.CProcuredRepository;
import com.telralix.nexus.procurement.persist.model.CRuleProperty;
import com.telralix.nexus.procurement.persist.model.Configuration;

import java.io.IOException;
import java.io.Reader;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * Reads what NexusProcurementXpp3Writer writes: a Configuration under the root element
 * "procurementConfiguration". Absent elements leave the model defaults; in strict mode an unknown
 * root element fails.
 */
public class NexusProcurementXpp3Reader
{
  public Configuration read( Reader reader )
    throws IOException, XmlPullParserException
  {
    // The one-argument form always reads in strict mode.
    return read( reader, true );
  }

  public Configuration read( Reader reader, boolean strict )
    throws IOException, XmlPullParserException
  {
    final Xpp3Dom root = Xpp3DomBuilder.build( reader );
    // Only the root element's name is checked; child elements that the code below does not read
    // are skipped silently, in strict mode or not.
    if ( strict && !"procurementConfiguration".equals( root.getName() ) )
    {
      throw new XmlPullParserException( "Expected root element 'procurementConfiguration' but found '"
          + root.getName() + "'" );
    }
    final Configuration configuration = new Configuration();
    if ( root.getChild( "version" ) != null )
    {
      configuration.setVersion( root.getChild( "version" ).getValue() );
    }
    // Children of the wrapper are read in document order and are not checked by name, so any
    // element inside procuredRepositories is taken as a repository.
    for ( Xpp3Dom repo : children( root, "procuredRepositories" ) )
    {
      configuration.addProcuredRepository( readCProcuredRepository( repo ) );
    }
    return configuration;
  }

  private CProcuredRepository readCProcuredRepository( Xpp3Dom dom )
  {
    final CProcuredRepository value = new CProcuredRepository();
    value.setRepositoryId( text( dom, "repositoryId" ) );
    value.setTargetClassId( text( dom, "targetClassId" ) );
    value.setTargetId( text( dom, "targetId" ) );
    for ( Xpp3Dom art : children( dom, "procuredArtifacts" ) )
    {
      value.addProcuredArtifact( readCProcuredArtifact( art ) );
    }
    return value;
  }

  private CProcuredArtifact readCProcuredArtifact( Xpp3Dom dom )
  {
    final CProcuredArtifact value = new CProcuredArtifact();
    value.setId( text( dom, "id" ) );
    value.setType( text( dom, "type" ) );
    value.setGroupId( text( dom, "groupId" ) );
    value.setArtifactId( text( dom, "artifactId" ) );
    // The version is set only when its element is present, so an absent element keeps whatever
    // value CProcuredArtifact starts with instead of being overwritten with null.
    if ( dom.getChild( "version" ) != null )
    {
      value.setVersion( text( dom, "version" ) );
    }
    for ( Xpp3Dom prop : children( dom, "ruleProperties" ) )
    {
      final CRuleProperty property = new CRuleProperty();
      property.setKey( text( prop, "key" ) );
      property.setValue( text( prop, "value" ) );
      value.addRuleProperty( property );
    }
    value.setResolutionCreatedBy( text( dom, "resolutionCreatedBy" ) );
    // A missing timestamp reads as 0, while text that is not a long, such as "12a", throws
    // NumberFormatException out of read.
    value.setResolutionCreated( number( dom, "resolutionCreated" ) );
    value.setResolutionModifiedBy( text( dom, "resolutionModifiedBy" ) );
    value.setResolutionModified( number( dom, "resolutionModified" ) );
    return value;
  }

  private static Xpp3Dom[] children( Xpp3Dom dom, String wrapper )
  {
    final Xpp3Dom list = dom.getChild( wrapper );
    // Returning an empty array lets the callers' loops run without null checks.
    return list == null ? new Xpp3Dom[0] : list.getChildren();
  }

  private static String text( Xpp3Dom dom, String name )
  {
    final Xpp3Dom child = dom.getChild( name );
    return child == null ? null : child.getValue();
  }

  private static long number( Xpp3Dom dom, String name )
    throws NumberFormatException
  {
    final String text = text( dom, name );
    // The text is trimmed first, so " 42 " reads as 42.
    return text == null ? 0L : Long.parseLong( text.trim() );
  }
}
