/*
 * Stand-in for the host's REST documentation: a bean that edits the generated Swagger document of the REST API.
 */
package org.sonatype.nexus.swagger;

import io.swagger.models.Swagger;

public interface SwaggerContributor
{
  void contribute(Swagger swagger);
}
