/*
 * Collects rule type descriptions under the ruleTypeResponse XStream alias and writes them inside
 * a data wrapper as ruleType elements.
 */
package com.telralix.nexus.procurement.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XStreamAlias("ruleTypeResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcurementRuleTypeListResponseDTO
{
    /**
     * Initialized eagerly so addData can append right away. After setData the field holds whatever
     * list was passed, and addData then needs that list to be non-null and modifiable.
     */
    @XmlElementWrapper(name = "data")
    @XmlElement(name = "ruleType")
    private List<ProcurementRuleTypeDTO> data = new ArrayList<>();

    public List<ProcurementRuleTypeDTO> getData()
    {
        return data;
    }

    public void addData(ProcurementRuleTypeDTO rule)
    {
        data.add(rule);
    }

    public void setData(List<ProcurementRuleTypeDTO> data)
    {
        this.data = data;
    }
}
