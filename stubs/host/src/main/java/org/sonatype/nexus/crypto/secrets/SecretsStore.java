/*
 * Stand-in for the host's secrets store: tells whether a value is the id of a stored secret.
 */
package org.sonatype.nexus.crypto.secrets;

import org.springframework.stereotype.Component;

@Component
public class SecretsStore
{
  private final SecretsService secretsService;

  public SecretsStore(final SecretsService secretsService) {
    this.secretsService = secretsService;
  }

  public boolean exists(final String id) {
    return id != null && secretsService.from(id) != null;
  }
}
