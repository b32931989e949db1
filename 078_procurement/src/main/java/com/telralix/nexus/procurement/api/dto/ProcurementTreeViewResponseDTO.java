/*
 * Returns a procurement tree node under the procurementTreeViewResponse XStream alias. The node
 * can be supplied only through the constructor; the no-argument constructor leaves data null, and
 * getData then returns null.
 */
package com.telralix.nexus.procurement.api.dto;

import com.telralix.nexus.procurement.treeview.ProcurementTreeNodeDTO;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XStreamAlias("procurementTreeViewResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcurementTreeViewResponseDTO
{
    private ProcurementTreeNodeDTO data;

    public ProcurementTreeViewResponseDTO()
    {
    }

    public ProcurementTreeViewResponseDTO(ProcurementTreeNodeDTO node)
    {
        this.data = node;
    }

    public ProcurementTreeNodeDTO getData()
    {
        return data;
    }
}
