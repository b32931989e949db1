/*
 * Wraps a single rule returned to a client as the resolutionResponse root element, named the same
 * way for JAXB and XStream. The rule itself is serialized through its data field.
 */
package com.telralix.nexus.procurement.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XStreamAlias("resolutionResponse")
@XmlRootElement(name = "resolutionResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcurementRuleResponseDTO
{
    private ProcurementRuleDTO data;

    public ProcurementRuleDTO getData() {
        return data;
    }

    public void setData(ProcurementRuleDTO data) {
        this.data = data;
    }

}
