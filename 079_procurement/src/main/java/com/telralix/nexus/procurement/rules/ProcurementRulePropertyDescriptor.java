/*
 * A mutable bean that describes one rule property; every field starts as null or false and is set
 * through its setter. Required defaults to false, so a descriptor whose setter is never called
 * describes an optional property.
 */
package com.telralix.nexus.procurement.rules;

/**
 * Describes one property a rule type takes, for the UI to render and check.
 */
public class ProcurementRulePropertyDescriptor
{
    private String id;

    private String name;

    private String helpText;

    private boolean required;

    /**
     * Typed by the PropertyType enum, so only its constants or null can be stored here.
     */
    private PropertyType type;

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getHelpText()
    {
        return helpText;
    }

    public void setHelpText( String helpText )
    {
        this.helpText = helpText;
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setRequired( boolean required )
    {
        this.required = required;
    }

    public PropertyType getType()
    {
        return type;
    }

    public void setType( PropertyType type )
    {
        this.type = type;
    }
}
