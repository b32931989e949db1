/*
 * Stand-in for the older host's configuration library: settings refused by validation.
 */
package org.sonatype.configuration.validation;

import org.sonatype.configuration.ConfigurationException;

public class InvalidConfigurationException
    extends ConfigurationException
{
  private final ValidationResponse validationResponse;

  public InvalidConfigurationException(final ValidationResponse validationResponse) {
    super("Invalid configuration: " + validationResponse.getValidationErrors());
    this.validationResponse = validationResponse;
  }

  public ValidationResponse getValidationResponse() {
    return validationResponse;
  }

  /**
   * Refused with one message, which becomes the only validation error.
   */
  public InvalidConfigurationException(final String message) {
    this(message, null);
  }

  public InvalidConfigurationException(final String message, final Throwable cause) {
    super(message, cause);
    this.validationResponse = new ValidationResponse();
    this.validationResponse.addValidationError(message);
  }
}
