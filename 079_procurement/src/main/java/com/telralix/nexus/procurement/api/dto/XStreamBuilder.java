/*
 * Registers the procurement DTO classes with a caller-supplied XStream so their annotations set
 * element names, then attaches field-specific converters that give list entries their own element
 * names and let a property value be written as text. The call only changes the passed instance;
 * nothing is returned or kept here.
 */
package com.telralix.nexus.procurement.api.dto;

import com.telralix.nexus.procurement.treeview.ProcurementTreeNode;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.StringConverter;

import org.sonatype.plexus.rest.xstream.AliasingListConverter;

public class XStreamBuilder {

    /**
     * Call this on an XStream before it marshals or unmarshals these DTOs; each converter
     * registered below applies only to the named field of the named class.
     */
    public static void configureXStreamWithDTOs(XStream xstream) {
        
        // Annotation processing reads aliases such as the one on the tree-view response, so XML
        // element names come from the classes' annotations instead of their full class names.
        xstream.processAnnotations( ProcurementArtifactCoordinateDTO.class );
        xstream.processAnnotations( ProcurementRuleDTO.class );
        xstream.processAnnotations( ProcurementRuleRequestDTO.class );
        xstream.processAnnotations( ProcurementRuleListResponseDTO.class );
        xstream.processAnnotations( ProcurementRuleResponseDTO.class );
        xstream.processAnnotations( ProcurementRepositoryDTO.class );
        xstream.processAnnotations( ProcurementRepositoryListResponseDTO.class );
        xstream.processAnnotations( ProcurementStartRequestDTO.class );
        xstream.processAnnotations( ProcurementTreeNode.class );
        xstream.processAnnotations( ProcurementTreeViewResponseDTO.class );
        xstream.processAnnotations( ProcurementRuleTypeListResponseDTO.class );
        xstream.processAnnotations( ProcurementRuleTypeDTO.class );
        xstream.processAnnotations( ProcurementRulePropertyDTO.class );
        
        // Each local converter changes how one list field is written: entries of the given DTO
        // class appear under the alias passed second, so each repository in data becomes a
        // procuredRepository element.
        xstream.registerLocalConverter( ProcurementRepositoryListResponseDTO.class, 
                                        "data", 
                                        new AliasingListConverter( ProcurementRepositoryDTO.class, 
                                                                   "procuredRepository") );
        xstream.registerLocalConverter( ProcurementRuleListResponseDTO.class, 
                                        "data", 
                                        new AliasingListConverter( ProcurementRuleDTO.class, 
                                                                   "artifactResolution") );
        xstream.registerLocalConverter( ProcurementRuleTypeListResponseDTO.class, 
                                        "data", 
                                        new AliasingListConverter( ProcurementRuleTypeDTO.class, 
                                                                   "ruleType" ) );
        xstream.registerLocalConverter( ProcurementRuleTypeDTO.class, 
                                        "properties",
                                        new AliasingListConverter( ProcurementRulePropertyDTO.class, 
                                                                   "ruleProperty") );
        xstream.registerLocalConverter( ProcurementRuleDTO.class, 
                                        "properties",
                                        new AliasingListConverter( ProcurmentPropertyDTO.class, 
                                                                   "property") );
        
        xstream.registerLocalConverter( ProcurmentPropertyDTO.class, 
                                        "_value", 
                                        new StringConverter() {
                                          
                                            @Override
                                            public boolean canConvert( Class type ) {
                                              // Only the _value field uses this StringConverter
                                              // subclass. type.isAssignableFrom(Boolean.class) is
                                              // true for Boolean itself and for supertypes such as
                                              // Object, so a Boolean held in _value is written
                                              // through toString as true or false.
                                              return super.canConvert( type ) || type.isAssignableFrom( Boolean.class );
                                            }
                                            
                                        } );

    }

}
