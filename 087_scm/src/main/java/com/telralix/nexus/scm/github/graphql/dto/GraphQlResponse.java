package com.telralix.nexus.scm.github.graphql.dto;

import java.util.List;

/**
 * An interface which all GraphQL responses implement. It provides access to the errors that are
 * sometimes returned in a response instead of information that was requested.
 */
public interface GraphQlResponse {
  /**
   * Null means no errors. A non-null list, even an empty one, makes the contributor provider
   * throw.
   */
  List<GraphQlError> getErrors();

  void setErrors(List<GraphQlError> errors);
}
