/*
 * Stand-in for the host's REST model: base of a decorator of a component's REST form; it passes every property
 * to the wrapped one and adds its own.
 */
package org.sonatype.nexus.repository.rest.api;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import org.sonatype.nexus.common.decorator.DecoratedObject;

public abstract class DecoratedComponentXO
    implements ComponentXO, DecoratedObject<ComponentXO>
{
  private final ComponentXO componentXO;

  protected DecoratedComponentXO(final ComponentXO componentXO) {
    this.componentXO = componentXO;
  }

  @JsonIgnore
  @Override
  public ComponentXO getWrappedObject() {
    return componentXO;
  }

  @Override
  public String getId() {
    return componentXO.getId();
  }

  @Override
  public void setId(final String id) {
    componentXO.setId(id);
  }

  @Override
  public String getRepository() {
    return componentXO.getRepository();
  }

  @Override
  public void setRepository(final String repository) {
    componentXO.setRepository(repository);
  }

  @Override
  public String getFormat() {
    return componentXO.getFormat();
  }

  @Override
  public void setFormat(final String format) {
    componentXO.setFormat(format);
  }

  @Override
  public String getGroup() {
    return componentXO.getGroup();
  }

  @Override
  public void setGroup(final String group) {
    componentXO.setGroup(group);
  }

  @Override
  public String getName() {
    return componentXO.getName();
  }

  @Override
  public void setName(final String name) {
    componentXO.setName(name);
  }

  @Override
  public String getVersion() {
    return componentXO.getVersion();
  }

  @Override
  public void setVersion(final String version) {
    componentXO.setVersion(version);
  }

  @Override
  public List<AssetXO> getAssets() {
    return componentXO.getAssets();
  }

  @Override
  public void setAssets(final List<AssetXO> assets) {
    componentXO.setAssets(assets);
  }
}
