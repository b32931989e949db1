/*
 * Stand-in for the host's REST model: the plain REST form of a component.
 */
package org.sonatype.nexus.repository.rest.api;

import java.util.ArrayList;
import java.util.List;

public class DefaultComponentXO
    implements ComponentXO
{
  private String id;

  private String repository;

  private String format;

  private String group;

  private String name;

  private String version;

  private List<AssetXO> assets = new ArrayList<>();

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(final String id) {
    this.id = id;
  }

  @Override
  public String getRepository() {
    return repository;
  }

  @Override
  public void setRepository(final String repository) {
    this.repository = repository;
  }

  @Override
  public String getFormat() {
    return format;
  }

  @Override
  public void setFormat(final String format) {
    this.format = format;
  }

  @Override
  public String getGroup() {
    return group;
  }

  @Override
  public void setGroup(final String group) {
    this.group = group;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public void setVersion(final String version) {
    this.version = version;
  }

  @Override
  public List<AssetXO> getAssets() {
    return assets;
  }

  @Override
  public void setAssets(final List<AssetXO> assets) {
    this.assets = assets;
  }
}
