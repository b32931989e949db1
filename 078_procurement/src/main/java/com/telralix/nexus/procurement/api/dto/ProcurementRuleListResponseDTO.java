/*
 * Carries a list of rules as the resolutionListResponse root element, with each rule inside a data
 * wrapper as artifactResolution. XStreamBuilder registers a matching list converter for the data
 * field.
 */
package com.telralix.nexus.procurement.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XStreamAlias("resolutionListResponse")
@XmlRootElement(name = "resolutionListResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcurementRuleListResponseDTO
{
    @XmlElementWrapper(name = "data")
    @XmlElement(name = "artifactResolution")
    private List<ProcurementRuleDTO> data;

    public ProcurementRuleListResponseDTO() {
    }

    public ProcurementRuleListResponseDTO(List<ProcurementRuleDTO> data) {
        this.data = data;
    }

    /**
     * Replaces a null list with a stored empty list, so callers can add rules to the returned list
     * directly. The list is null after the no-argument constructor or after a null argument.
     */
    public List<ProcurementRuleDTO> getData() {
        if (data == null) {
            data = new ArrayList<>();
        }
        return data;
    }

    public void setData(List<ProcurementRuleDTO> data) {
        this.data = data;
    }

}
