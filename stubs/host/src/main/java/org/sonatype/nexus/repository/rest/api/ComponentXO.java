/*
 * Stand-in for the host's REST model: a component as sent over REST (decorators may add to it).
 */
package org.sonatype.nexus.repository.rest.api;

import java.util.List;

public interface ComponentXO
{
  String getId();

  void setId(String id);

  String getRepository();

  void setRepository(String repository);

  String getFormat();

  void setFormat(String format);

  String getGroup();

  void setGroup(String group);

  String getName();

  void setName(String name);

  String getVersion();

  void setVersion(String version);

  List<AssetXO> getAssets();

  void setAssets(List<AssetXO> assets);
}
