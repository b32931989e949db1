// Stand-in for the scanner's module descriptor model (outside scanner library): a dependency and its own
// dependencies.
package com.telralix.insight.scan.module.model;

import java.util.ArrayList;
import java.util.List;

public class Dependency
{
  private String pathname;

  private String id;

  private boolean direct;

  private List<Dependency> dependencies = new ArrayList<>();

  public String getPathname() {
    return pathname;
  }

  public void setPathname(final String pathname) {
    this.pathname = pathname;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public boolean isDirect() {
    return direct;
  }

  public void setDirect(final boolean direct) {
    this.direct = direct;
  }

  public List<Dependency> getDependencies() {
    return dependencies;
  }
}
