/*
 * Stand-in for the host's content store: a component row.
 */
package org.sonatype.nexus.repository.content.store;

import org.sonatype.nexus.common.entity.ContinuationAware;

import java.time.OffsetDateTime;
import java.util.HashMap;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.content.Component;

public class ComponentData
    implements Component, ContinuationAware
{
  private Integer componentId;

  private Integer repositoryId;

  private String namespace = "";

  private String name;

  private String kind = "";

  private String version = "";

  private NestedAttributesMap attributes = new NestedAttributesMap("attributes", new HashMap<>());

  private OffsetDateTime created;

  private String normalizedVersion;

  private OffsetDateTime lastUpdated;

  @Override
  public String nextContinuationToken() {
    return String.valueOf(componentId);
  }

  public String getNormalizedVersion() {
    return normalizedVersion;
  }

  public void setNormalizedVersion(final String normalizedVersion) {
    this.normalizedVersion = normalizedVersion;
  }

  public Integer getComponentId() {
    return componentId;
  }

  public void setComponentId(final Integer componentId) {
    this.componentId = componentId;
  }

  public Integer getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(final Integer repositoryId) {
    this.repositoryId = repositoryId;
  }

  public void setNamespace(final String namespace) {
    this.namespace = namespace;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setKind(final String kind) {
    this.kind = kind;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  public void setAttributes(final NestedAttributesMap attributes) {
    this.attributes = attributes;
  }

  @Override
  public String namespace() {
    return namespace;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String kind() {
    return kind;
  }

  @Override
  public String version() {
    return version;
  }

  @Override
  public NestedAttributesMap attributes() {
    return attributes;
  }

  @Override
  public OffsetDateTime created() {
    return created;
  }

  @Override
  public OffsetDateTime lastUpdated() {
    return lastUpdated;
  }

  @Override
  public String toString() {
    return "Component{" + namespace + "/" + name + "/" + version + "}";
  }
}
