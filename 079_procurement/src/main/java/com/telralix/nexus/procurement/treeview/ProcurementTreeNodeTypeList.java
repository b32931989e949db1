/*
 * Pairs one type id with the ids of the procurement rules of that type that matched a node, and
 * converts itself to its transfer form.
 */
package com.telralix.nexus.procurement.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * Procurement tree view node type list.
 * Holds id's of matching rules for a type.
 */
public class ProcurementTreeNodeTypeList {

  private String typeId;

  private ArrayList<String> ruleIds = new ArrayList<String>();

  public ProcurementTreeNodeTypeList(final String typeId, final ArrayList<String> ruleIds) {
    this.typeId = typeId;
    this.ruleIds = ruleIds;
  }

  public String getTypeId() {
    return typeId;
  }

  public void setTypeId(final String typeId) {
    this.typeId = typeId;
  }

  public List<String> getRuleIds() {
    return ruleIds;
  }

  public void setRuleIds(final List<String> ruleIds) {
    // Replaces the contents of the held list in place rather than swapping the list, so the list
    // reference stays the same.
    this.ruleIds.clear();
    this.ruleIds.addAll(ruleIds);
  }

  public ProcurementTreeNodeTypeListDTO toDTO() {
    return new ProcurementTreeNodeTypeListDTO(typeId, ruleIds);
  }
}
