/*
 * Describes one artifact resolution rule: an id, an artifact coordinate, a rule type id and an
 * ordered list of key/value properties, serialized by field under the artifactResolution type
 * name. The rule request, the rule response and the rule list response all carry it.
 */
package com.telralix.nexus.procurement.api.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "artifactResolution")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcurementRuleDTO
{
    private String id;
    private ProcurementArtifactCoordinateDTO artifactCoordinate;
    private String ruleTypeId;

    /**
     * Starts as an empty list so addProperty can append at once. The list is written inside a
     * properties wrapper, with one property element per entry.
     */
    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    private List<ProcurmentPropertyDTO> properties = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ProcurementArtifactCoordinateDTO getArtifactCoordinate()
    {
        return artifactCoordinate;
    }

    public void setArtifactCoordinate(ProcurementArtifactCoordinateDTO artifactCoordinate)
    {
        this.artifactCoordinate = artifactCoordinate;
    }

    public String getRuleTypeId() {
        return ruleTypeId;
    }

    public void setRuleTypeId(String ruleTypeId) {
        this.ruleTypeId = ruleTypeId;
    }

    public List<ProcurmentPropertyDTO> getProperties() {
        return properties;
    }

    /**
     * Appends to whichever list setProperties last installed, so that list must be non-null and
     * modifiable.
     */
    public void addProperty (String key, String value) {
        properties.add(new ProcurmentPropertyDTO(key, value));
    }

    public void setProperties(List<ProcurmentPropertyDTO> properties) {
        this.properties = properties;
    }
}
