/*
 * Copies a ComponentTag's id, component id, tag id and creation time, and adds the component name,
 * namespace and version and the tag name, which ComponentTagAuditor writes into audit records.
 */
package com.telralix.nexus.tags.datastore;

/**
 * Auditable component tag, copied from a ComponentTag, but with fetched data to 
 * disambiguate the event.
 */
public class AuditableComponentTag extends ComponentTag
{
  private String componentName;

  private String componentNamespace;

  private String componentVersion;

  private String tagName;

  /**
   * Only the four inherited values are copied; the four descriptive fields stay null until their
   * setters are called, and any that are still null are recorded as null attributes.
   */
  public AuditableComponentTag(final ComponentTag original) {
    this.setId(original.getId());
    this.setComponentId(original.getComponentId());
    this.setTagId(original.getTagId());
    this.setCreated(original.getCreated());
  }

  public String getComponentName()
  {
    return componentName;
  }

  public void setComponentName(final String componentName) {
    this.componentName = componentName;
  }

  public String getComponentNamespace() {
    return componentNamespace;
  }

  public void setComponentNamespace(final String componentNamespace) {
    this.componentNamespace = componentNamespace;
  }

  public String getComponentVersion() {
    return componentVersion;
  }

  public void setComponentVersion(final String componentVersion) {
    this.componentVersion = componentVersion;
  }

  public String getTagName() {
    return tagName;
  }

  public void setTagName(final String tagName) {
    this.tagName = tagName;
  }
}
