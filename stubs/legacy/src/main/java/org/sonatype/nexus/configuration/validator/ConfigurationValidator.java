/*
 * Stand-in for the older host's configuration: checks a whole settings model.
 */
package org.sonatype.nexus.configuration.validator;

import org.sonatype.configuration.validation.ValidationRequest;
import org.sonatype.configuration.validation.ValidationResponse;

public interface ConfigurationValidator<E>
{
  ValidationResponse validateModel(ValidationRequest<E> request);
}
