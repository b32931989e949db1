/*
 * Unchecked exception for a Docker manifest evaluation that cannot start because required state is
 * missing.
 */
package com.telralix.nexus.clm.firewall.docker;

public class DockerEvaluationIllegalStateException extends IllegalStateException {

  private static final long serialVersionUID = 1L;

  public DockerEvaluationIllegalStateException(final String message) {
    super(message);
  }

}
