/*
 * Base for REST resources that manage staging rule sets. It converts between the stored
 * CStagingRuleSet and StagingRuleSetDTO, rebuilding each rule with its key/value properties in
 * their original order. Display names for rule types are looked up through the injected
 * StagingRuleSetManager, and a request for a rule set arrives as a StagingRuleSetRequestDTO.
 */
package com.telralix.nexus.staging.api;

import com.telralix.nexus.staging.StagingRuleSetManager;
import com.telralix.nexus.staging.api.dto.StagingRuleDTO;
import com.telralix.nexus.staging.api.dto.StagingRulePropertyDTO;
import com.telralix.nexus.staging.api.dto.StagingRuleSetDTO;
import com.telralix.nexus.staging.api.dto.StagingRuleSetRequestDTO;
import com.telralix.nexus.staging.persist.model.CRuleProperty;
import com.telralix.nexus.staging.persist.model.CStagingRule;
import com.telralix.nexus.staging.persist.model.CStagingRuleSet;
import com.telralix.nexus.staging.rule.StagingRuleType;

import java.util.Collection;

import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.data.Request;

public abstract class AbstractStagingRuleSetPlexusResource
    extends AbstractStagingPlexusResource
{

  @Requirement
  protected StagingRuleSetManager ruleSetManager;

  @Override
  public Object getPayloadInstance() {
    return new StagingRuleSetRequestDTO();
  }

  /**
   * Each rule gets a type name from getTypeName, which rescans the registered types once per rule.
   */
  protected StagingRuleSetDTO nexusToRestModel(CStagingRuleSet ruleSet, Request request, boolean addID) {
    StagingRuleSetDTO resource = new StagingRuleSetDTO();
    resource.setId(ruleSet.getId());
    resource.setName(ruleSet.getName());
    resource.setDescription(ruleSet.getDescription());
    for (CStagingRule rule : ruleSet.getRules()) {
      StagingRuleDTO ruleResource = new StagingRuleDTO();
      ruleResource.setName(rule.getName());
      ruleResource.setTypeId(rule.getType());
      ruleResource.setTypeName(getTypeName(rule.getType()));
      ruleResource.setEnabled(rule.isEnabled());
      for (CRuleProperty ruleProperty : rule.getProperties()) {
        StagingRulePropertyDTO ruleProperyResource = new StagingRulePropertyDTO();
        ruleProperyResource.setKey(ruleProperty.getKey());
        ruleProperyResource.setValue(ruleProperty.getValue());
        ruleResource.addProperty(ruleProperyResource);
      }
      resource.addRule(ruleResource);
    }
    // With addID false, the child reference is built with an empty id, so the URI points at this
    // resource rather than at the rule set.
    String id = addID ? ruleSet.getId() : "";
    resource.setResourceURI(createChildReference(request, this, id).toString());
    return resource;
  }

  /**
   * The DTO's type name is not read back: only the type id is stored, and the name is looked up
   * again on the way out.
   */
  protected CStagingRuleSet restToNexusModel(StagingRuleSetDTO resource) {
    CStagingRuleSet ruleSet = new CStagingRuleSet();
    ruleSet.setId(resource.getId());
    ruleSet.setName(resource.getName());
    ruleSet.setDescription(resource.getDescription());
    for (StagingRuleDTO rule : resource.getRules()) {
      CStagingRule ruleSetModel = new CStagingRule();
      ruleSetModel.setName(rule.getName());
      ruleSetModel.setType(rule.getTypeId());
      ruleSetModel.setEnabled(rule.isEnabled());
      for (StagingRulePropertyDTO ruleProperty : rule.getProperties()) {
        CRuleProperty ruleProp = new CRuleProperty();
        ruleProp.setKey(ruleProperty.getKey());
        ruleProp.setValue(ruleProperty.getValue());
        ruleSetModel.addProperty(ruleProp);
      }
      ruleSet.addRule(ruleSetModel);
    }

    return ruleSet;
  }

  /**
   * Linear search over the registered rule types; an unknown id yields an empty string rather than
   * null.
   */
  private String getTypeName(String typeId) {
    Collection<StagingRuleType> types = ruleSetManager.listRuleTypes();
    for (StagingRuleType type : types) {
      if (type.getId().equals(typeId)) {
        return type.getName();
      }
    }
    return "";
  }

}
