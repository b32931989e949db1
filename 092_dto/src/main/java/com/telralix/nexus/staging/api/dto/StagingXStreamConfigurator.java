/*
 * Prepares an XStream instance to read and write the staging payloads, and returns the same
 * instance. It first allows reading any class in this package, then maps root element names to
 * payload classes, then sets the item element name of each list field. String lists on the profile
 * bean become implicit collections with no wrapper. Every other list gets an AliasingListConverter
 * bound to that one field of that one class. The rule type beans need extra field aliases because
 * their fields carry a leading underscore.
 */
package com.telralix.nexus.staging.api.dto;

import com.thoughtworks.xstream.XStream;
import org.sonatype.plexus.rest.xstream.AliasingListConverter;

/**
 * Teaches the REST layer's XStream the staging payloads, so they are written and read with the
 * element names their JAXB annotations declare.
 */
public class StagingXStreamConfigurator
{
    /**
     * These are the String list fields of StagingProfileDTO written as repeated elements named
     * like the field itself. A new list field on that bean that is not listed here keeps XStream's
     * default list form.
     */
    private static final String[] PROFILE_LISTS = { "stagingRepositoryIds", "stagedRepositoryIds", "targetGroups",
        "finishNotifyRoles", "promotionNotifyRoles", "dropNotifyRoles", "closeRuleSets", "promoteRuleSets" };

    public static XStream configureXStream( XStream xstream )
    {
        // XStream rejects unlisted classes when reading. The wildcard allows classes directly
        // inside this package, but not its subpackages.
        xstream.allowTypesByWildcard( new String[] { StagingXStreamConfigurator.class.getPackage().getName() + ".*" } );

        // These aliases give the element that starts each whole request or response body. For
        // example, promoteResponse and stagingRuleSets match the XmlRootElement names of their
        // classes.
        xstream.alias( "profileRequest", StagingProfileRequestDTO.class );
        xstream.alias( "orderRequest", StagingProfileOrderRequestDTO.class );
        xstream.alias( "promoteRequest", StagingPromoteRequestDTO.class );
        xstream.alias( "promoteResponse", StagingPromoteResponseDTO.class );
        xstream.alias( "stagingRuleSetRequest", StagingRuleSetRequestDTO.class );
        xstream.alias( "stagingRuleSetResponse", StagingRuleSetResponseDTO.class );
        xstream.alias( "stagingRuleSets", StagingRuleSetListResponseDTO.class );
        xstream.alias( "stagingRuleTypes", StagingRuleTypeListResponseDTO.class );
        xstream.alias( "stagingProfiles", StagingProfileListResponseDTO.class );
        xstream.alias( "stagingProfileResponse", StagingProfileResponseDTO.class );
        xstream.alias( "stagingRepositories", StagingProfileRepositoriesListResponseDTO.class );
        xstream.alias( "stagingActionRequest", StagingActionRequestDTO.class );
        xstream.alias( "bundleUploadResponse", BundleUploadResponse.class );
        xstream.alias( "stagingRuleFailures", StagingRuleFailuresDTO.class );
        xstream.alias( "stagingArtifactCoordinate", StagingArtifactCoordinate.class );

        for ( String list : PROFILE_LISTS )
        {
            // The item element and the field share one name. For example, each targetGroups entry
            // becomes its own <targetGroups> element directly inside the profile.
            xstream.addImplicitCollection( StagingProfileDTO.class, list, list, String.class );
        }
        // Sets the items of the data field to be read and written as <stagingProfile> elements
        // typed StagingProfileDTO, the same item name the JAXB annotation gives.
        list( xstream, StagingProfileListResponseDTO.class, "data", StagingProfileDTO.class, "stagingProfile" );
        list( xstream, StagingProfileRepositoriesListResponseDTO.class, "data", StagingProfileRepositoryDTO.class,
            "stagingProfileRepository" );
        list( xstream, StagingProfileOrderRequestDTO.class, "data", String.class, "orderedProfile" );
        list( xstream, StagingRuleSetListResponseDTO.class, "data", StagingRuleSetDTO.class, "stagingRuleSet" );
        list( xstream, StagingRuleSetDTO.class, "rules", StagingRuleDTO.class, "stagingRule" );
        list( xstream, StagingRuleDTO.class, "properties", StagingRulePropertyDTO.class, "stagingRuleProperty" );
        // Lists nested in request and report beans get the same mapping, so XStream and JAXB
        // produce the same item names, such as <stagedRepositoryId> and <ruleFailure>.
        list( xstream, StagingActionDTO.class, "stagedRepositoryIds", String.class, "stagedRepositoryId" );
        list( xstream, BundleUploadResponse.class, "repositoryUris", String.class, "repositoryUri" );
        list( xstream, StagingRuleFailureDTO.class, "messages", String.class, "message" );
        list( xstream, StagingRuleFailuresDTO.class, "failures", StagingRuleFailureDTO.class, "ruleFailure" );

        // the rule type beans keep their values in "_" fields
        xstream.aliasField( "data", StagingRuleTypeListResponseDTO.class, "_data" );
        // The converter is keyed by the real field name _data, because local converters match by
        // field, while the element itself is still named data.
        list( xstream, StagingRuleTypeListResponseDTO.class, "_data", StagingRuleTypeDTO.class, "stagingRuleType" );
        for ( String field : new String[] { "id", "name", "description", "resourceURI" } )
        {
            // Maps each plain element name to its underscore field. For example, element id reads
            // and writes field _id.
            xstream.aliasField( field, StagingRuleTypeDTO.class, "_" + field );
        }
        // Returning the same instance lets a caller configure and use it in one expression.
        return xstream;
    }

    /**
     * Binds the converter to this one field of the owner class only, so other fields holding the
     * same item type keep their own mapping.
     */
    private static void list( XStream xstream, Class<?> owner, String field, Class<?> item, String alias )
    {
        xstream.registerLocalConverter( owner, field, new AliasingListConverter( item, alias ) );
    }
}
