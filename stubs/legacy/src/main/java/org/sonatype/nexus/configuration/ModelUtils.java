/*
 * Stand-in for the older host's configuration: helpers for versioned settings models.
 */
package org.sonatype.nexus.configuration;

import java.io.IOException;
import java.io.InputStream;

public final class ModelUtils
{
  private ModelUtils() {
  }

  /**
   * A model reader that can tell the version of a stored model without reading all of it.
   */
  public interface Versioned
  {
    String readVersion(InputStream input) throws IOException, CorruptModelException;
  }

  /**
   * A stored model that can't be read.
   */
  public static class CorruptModelException
      extends RuntimeException
  {
    public CorruptModelException(final String message) {
      super(message);
    }

    public CorruptModelException(final String message, final Throwable cause) {
      super(message, cause);
    }
  }
}
