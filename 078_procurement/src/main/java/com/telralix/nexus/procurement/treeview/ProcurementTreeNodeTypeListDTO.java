/*
 * Pairs a type id with the rule ids applied to a tree node, under the XStream alias
 * appliedArtifactResolutions. Both fields are fixed at construction, and getRuleIds returns the
 * same list that was passed in.
 */
package com.telralix.nexus.procurement.treeview;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("appliedArtifactResolutions")
public class ProcurementTreeNodeTypeListDTO
{
    private final String typeId;
    private final ArrayList<String> ruleIds;

    public ProcurementTreeNodeTypeListDTO(String typeId, ArrayList<String> ruleIds)
    {
        this.typeId = typeId;
        this.ruleIds = ruleIds;
    }

    public String getTypeId()
    {
        return typeId;
    }

    public List<String> getRuleIds()
    {
        return ruleIds;
    }

}
