/*
 * Holds one procurement tree node as the payload of a tree-view response; XStream writes it under
 * the element name procurementTreeViewResponse, and JAXB reads and writes its fields directly
 * rather than through the getters.
 */
package com.telralix.nexus.procurement.api.dto;

import com.telralix.nexus.procurement.treeview.ProcurementTreeNode;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XStreamAlias("procurementTreeViewResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcurementTreeViewResponseDTO {

    private ProcurementTreeNode data;

    public ProcurementTreeViewResponseDTO() {

    }

    public ProcurementTreeViewResponseDTO(ProcurementTreeNode data) {
        this.data = data;
    }

    public ProcurementTreeNode getData() {
        return data;
    }

    public void setData(ProcurementTreeNode data) {
        this.data = data;
    }

}
