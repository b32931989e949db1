/*
 * Wraps the single rule sent by a client as the resolutionRequest root element, under the same
 * name for JAXB and XStream. The data field stays null until it is set or read from input.
 */
package com.telralix.nexus.procurement.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XStreamAlias("resolutionRequest")
@XmlRootElement(name = "resolutionRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcurementRuleRequestDTO
{
    private ProcurementRuleDTO data;

    public ProcurementRuleDTO getData() {
        return data;
    }

    public void setData(ProcurementRuleDTO data) {
        this.data = data;
    }

}
