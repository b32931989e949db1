package com.telralix.nexus.api.repository.v3.rest;

import com.google.gson.Gson;

/**
 * The error body the repository manager's REST API answers with.
 */
public class RestResponse
{
  private static final Gson GSON = new Gson();

  private String message;

  /**
   * @throws com.google.gson.JsonSyntaxException when the body is no such JSON object
   */
  public static RestResponse parseJson(final String json) {
    return GSON.fromJson(json, RestResponse.class);
  }

  public String getMessage() {
    return message;
  }
}
