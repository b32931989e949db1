/*
 * Holds the path prefix constant for health-check REST resources.
 */
package com.telralix.nexus.plugins.healthcheck.rest;

public class RestBase
{
  public static final String REST_PREFIX = "/healthcheck";
}
