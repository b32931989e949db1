/*
 * Carries one rule property to the UI through JAXB, with field access, so each private field maps
 * to an element of the same name and the getters and setters serve only Java callers. A new
 * instance has null strings and required set to false until the setters run.
 */
package com.telralix.nexus.procurement.api.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One property a rule type takes; type is the name of the property's type.
 */
@XmlType(name = "ruleProperty")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcurementRulePropertyDTO
{
    private String id;
    private String name;
    private String type;
    private String helpText;
    /**
     * Defaults to false, so a property whose setter is never called is sent as optional.
     */
    private boolean required;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
