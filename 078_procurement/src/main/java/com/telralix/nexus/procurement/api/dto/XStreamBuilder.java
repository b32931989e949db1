/*
 * Prepares an XStream instance to read and write the procurement DTOs. It permits the listed
 * classes, applies their alias annotations and sets how each list field names its items. Run it on
 * an XStream before that instance handles any of these types.
 */
package com.telralix.nexus.procurement.api.dto;

import com.telralix.nexus.procurement.treeview.ProcurementTreeNodeDTO;
import com.telralix.nexus.procurement.treeview.ProcurementTreeNodeTypeListDTO;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.StringConverter;

import org.sonatype.nexus.rest.model.AliasingListConverter;

public class XStreamBuilder
{

    public static void configureXStreamWithDTOs(XStream xstream)
    {
        Class[] types = {
                ProcurementArtifactCoordinateDTO.class,
                ProcurementRuleDTO.class,
                ProcurementRuleRequestDTO.class,
                ProcurementRuleListResponseDTO.class,
                ProcurementRuleResponseDTO.class,
                ProcurementRepositoryDTO.class,
                ProcurementRepositoryListResponseDTO.class,
                ProcurementStartRequestDTO.class,
                ProcurementTreeNodeDTO.class,
                ProcurementTreeViewResponseDTO.class,
                ProcurementTreeNodeTypeListDTO.class,
                ProcurementRuleTypeListResponseDTO.class,
                ProcurementRuleTypeDTO.class,
                ProcurementRulePropertyDTO.class
        };

        // allowTypes admits these classes for deserialization, and processAnnotations registers
        // their XStreamAlias root names, such as resolutionRequest.
        xstream.allowTypes(types);
        xstream.processAnnotations(types);

        // Each local converter applies only to the named field of one class, and it names the list
        // items with the given alias, which matches that field's JAXB XmlElement name.
        xstream.registerLocalConverter(ProcurementRepositoryListResponseDTO.class, "data",
                new AliasingListConverter(ProcurementRepositoryDTO.class, "procuredRepository"));

        xstream.registerLocalConverter(ProcurementRuleListResponseDTO.class, "data",
                new AliasingListConverter(ProcurementRuleDTO.class, "artifactResolution"));

        xstream.registerLocalConverter(ProcurementRuleTypeListResponseDTO.class, "data",
                new AliasingListConverter(ProcurementRuleTypeDTO.class, "ruleType"));

        // Rule type properties and rule properties use different item classes and names,
        // ruleProperty versus property, so each list needs its own converter.
        xstream.registerLocalConverter(ProcurementRuleTypeDTO.class, "properties",
                new AliasingListConverter(ProcurementRulePropertyDTO.class, "ruleProperty"));

        xstream.registerLocalConverter(ProcurementRuleDTO.class, "properties",
                new AliasingListConverter(ProcurmentPropertyDTO.class, "property"));

      // property values may also arrive as booleans; treat them as strings
      xstream.registerLocalConverter(ProcurmentPropertyDTO.class, "_value", new StringConverter() {
          // Keeps the types StringConverter already handles and also accepts any type that Boolean
          // is assignable to, such as Boolean itself, for this one field.
          @Override
          public boolean canConvert(Class type) {
              return super.canConvert(type) || type.isAssignableFrom(Boolean.class);
          }
      });

    }
}
