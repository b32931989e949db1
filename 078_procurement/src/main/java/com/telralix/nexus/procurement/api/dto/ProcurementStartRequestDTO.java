/*
 * Wraps the repository identifiers used to start a procurement as the procurementStart root
 * element, for both JAXB and XStream. The ProcurementRepositoryDTO payload is reached only through
 * getData and setData.
 */
package com.telralix.nexus.procurement.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XStreamAlias("procurementStart")
@XmlRootElement(name = "procurementStart")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcurementStartRequestDTO {

    public ProcurementRepositoryDTO getData() {
        return data;
    }

    public void setData(ProcurementRepositoryDTO data) {
        this.data = data;
    }

    private ProcurementRepositoryDTO data;

}
