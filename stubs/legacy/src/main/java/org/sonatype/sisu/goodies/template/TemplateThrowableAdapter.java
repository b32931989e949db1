/*
 * Stand-in for the older host's goodies library: shows a failure to a template.
 */
package org.sonatype.sisu.goodies.template;

import com.google.common.base.Throwables;

import static com.google.common.base.Preconditions.checkNotNull;

public class TemplateThrowableAdapter
{
  private final Throwable cause;

  public TemplateThrowableAdapter(final Throwable cause) {
    this.cause = checkNotNull(cause);
  }

  public String getType() {
    return cause.getClass().getName();
  }

  public String getMessage() {
    return cause.getMessage();
  }

  public String getTrace() {
    return Throwables.getStackTraceAsString(cause);
  }
}
