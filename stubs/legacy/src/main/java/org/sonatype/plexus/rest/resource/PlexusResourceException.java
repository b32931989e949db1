/*
 * Stand-in for the older host's REST layer: a failed call whose answer carries an error body.
 */
package org.sonatype.plexus.rest.resource;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.sonatype.plexus.rest.resource.error.ErrorResponse;

public class PlexusResourceException
    extends ResourceException
{
  private final Object resultObject;

  public PlexusResourceException(final Status status, final String message, final ErrorResponse resultObject) {
    super(status, message);
    this.resultObject = resultObject;
  }

  public PlexusResourceException(final Status status, final Throwable cause) {
    super(status, cause);
    this.resultObject = null;
  }

  public PlexusResourceException(final Status status, final Object resultObject) {
    super(status);
    this.resultObject = resultObject;
  }

  public PlexusResourceException(final Status status, final Throwable cause, final Object resultObject) {
    super(status, cause);
    this.resultObject = resultObject;
  }

  public PlexusResourceException(final Status status, final String message, final Throwable cause,
                                 final Object resultObject)
  {
    super(status, message, cause);
    this.resultObject = resultObject;
  }

  /**
   * The error body, or null.
   */
  public Object getResultObject() {
    return resultObject;
  }
}
