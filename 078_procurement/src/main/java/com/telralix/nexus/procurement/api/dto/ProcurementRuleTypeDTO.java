/*
 * Carries a rule type and its property list to the UI through JAXB, with the fields as the mapped
 * members. The list is created empty with the object and grows only through addProperty, so
 * getProperties never returns null. getProperties hands back the live list, not a copy, so changes
 * made through it show up in the marshalled output.
 */
package com.telralix.nexus.procurement.api.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * A rule type with the properties a rule of this type takes; the item name "ruleProperty" matches
 * the alias that XStreamBuilder registers for the list.
 */
@XmlType(name = "ruleType")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcurementRuleTypeDTO
{
    private String id;
    private String name;
    private String description;

    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "ruleProperty")
    private List<ProcurementRulePropertyDTO> properties = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ProcurementRulePropertyDTO> getProperties() {
        return properties;
    }

    /**
     * Appends at the end, so the output keeps insertion order; duplicates and null are accepted as
     * given.
     */
    public void addProperty(ProcurementRulePropertyDTO property) {
        properties.add(property);
    }
}
