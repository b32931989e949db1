/*
 * Stand-in for the older host's configuration library: a model handed to a validator.
 */
package org.sonatype.configuration.validation;

public class ValidationRequest<T>
{
  private final T configuration;

  public ValidationRequest(final T configuration) {
    this.configuration = configuration;
  }

  public T getConfiguration() {
    return configuration;
  }
}
