package com.telralix.nexus.scm.bitbucket;

/**
 * A link of a Bitbucket REST resource.
 */
public class Link
{
  private String href;

  public String getHref() {
    return href;
  }

  public void setHref(final String href) {
    this.href = href;
  }

  @Override
  public String toString() {
    return "Link{href='" + href + "'}";
  }
}
