/*
 * Mutable holder of one error's message and type as plain strings; toString shows both in quotes,
 * with null inside the quotes for a field never set.
 */
package com.telralix.nexus.scm.github.graphql.dto;

/**
 * One error of a GraphQL response.
 */
public class GraphQlError
{
  private String message;

  private String type;

  public String getMessage() {
    return message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  public String getType() {
    return type;
  }

  public void setType(final String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return "GraphQlError{message='" + message + "', type='" + type + "'}";
  }
}
