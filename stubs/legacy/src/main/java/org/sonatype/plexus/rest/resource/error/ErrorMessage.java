/*
 * Stand-in for the older host's REST layer: one error of an error answer, tied to an id (the
 * field, or "*").
 */
package org.sonatype.plexus.rest.resource.error;

public class ErrorMessage
{
  private String id;

  private String msg;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(final String msg) {
    this.msg = msg;
  }
}
