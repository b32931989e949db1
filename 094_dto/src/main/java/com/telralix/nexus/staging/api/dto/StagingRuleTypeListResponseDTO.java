/*
 * Serializable JAXB root element stagingRuleTypes, which writes its list of rule types inside a
 * data wrapper element with each entry named stagingRuleType.
 */
package com.telralix.nexus.staging.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( namespace = "", name = "stagingRuleTypeListResponseDTO" )
@XmlRootElement( namespace = "", name = "stagingRuleTypes" )
public class StagingRuleTypeListResponseDTO
    implements Serializable
{
    /**
     * The data.
     */
    private List<StagingRuleTypeDTO> _data;

    /**
     * The data.
     *
     */
    @XmlElement( namespace = "", name = "stagingRuleType" )
    @XmlElementWrapper( namespace = "", name = "data" )
    public List<StagingRuleTypeDTO> getData()
    {
        // Returns the held list itself, not a copy, and null until setData or addStagingRule has
        // run.
        return this._data;
    }

    /**
     * The data.
     *
     */
    public void setData( List<StagingRuleTypeDTO> _data )
    {
        this._data = _data;
    }

    public void addStagingRule( StagingRuleTypeDTO stagingRuleType )
    {
        // Creating the list on first add means callers need not call setData first; an existing
        // list from setData is added to in place.
        if ( this._data == null )
        {
            this._data = new ArrayList<StagingRuleTypeDTO>();
        }
        this._data.add( stagingRuleType );
    }
}
