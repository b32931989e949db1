package com.telralix.nexus.migration.client.xo;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.sonatype.nexus.common.collect.NestedAttributesMap;

/**
 * One entry of the agent's repository changelog: its id (the cursor of the next page), the repository, and the
 * change: its type and path, and for a stored item its asset and component.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangeEntryXO
{
  private String id;

  private String repositoryId;

  private ChangeXO change;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(final String repositoryId) {
    this.repositoryId = repositoryId;
  }

  public ChangeXO getChange() {
    return change;
  }

  public void setChange(final ChangeXO change) {
    this.change = change;
  }

  @Override
  public String toString() {
    return "ChangeEntryXO{id=" + id + ", repositoryId=" + repositoryId + ", change=" + change + '}';
  }

  /**
   * What changed: CREATE, UPDATE, DELETE, CREATE_DELETED, UPDATE_DELETED or PARSE_PACKAGE_ERROR (with a message).
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ChangeXO
  {
    private String type;

    private String path;

    private AssetXO asset;

    private ComponentXO component;

    private String message;

    public String getType() {
      return type;
    }

    public void setType(final String type) {
      this.type = type;
    }

    public String getPath() {
      return path;
    }

    public void setPath(final String path) {
      this.path = path;
    }

    public AssetXO getAsset() {
      return asset;
    }

    public void setAsset(final AssetXO asset) {
      this.asset = asset;
    }

    public ComponentXO getComponent() {
      return component;
    }

    public void setComponent(final ComponentXO component) {
      this.component = component;
    }

    public String getMessage() {
      return message;
    }

    public void setMessage(final String message) {
      this.message = message;
    }

    @Override
    public String toString() {
      return "ChangeXO{type=" + type + ", path='" + path + "'}";
    }
  }

  /**
   * The asset of a change: its name, and attributes by group ("content", "checksum", the format's name, ...).
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class AssetXO
  {
    private String name;

    private Map<String, Object> attributes = new LinkedHashMap<>();

    public String getName() {
      return name;
    }

    public void setName(final String name) {
      this.name = name;
    }

    public Map<String, Object> getAttributes() {
      return attributes;
    }

    public void setAttributes(final Map<String, Object> attributes) {
      this.attributes = attributes;
    }

    public NestedAttributesMap attributes() {
      return new NestedAttributesMap("attributes", attributes);
    }
  }

  /**
   * The component of a change: its group, name and version.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ComponentXO
  {
    private String group;

    private String name;

    private String version;

    public String getGroup() {
      return group;
    }

    public void setGroup(final String group) {
      this.group = group;
    }

    public String getName() {
      return name;
    }

    public void setName(final String name) {
      this.name = name;
    }

    public String getVersion() {
      return version;
    }

    public void setVersion(final String version) {
      this.version = version;
    }
  }
}
