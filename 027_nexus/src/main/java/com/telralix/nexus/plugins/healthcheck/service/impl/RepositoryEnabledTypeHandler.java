package com.telralix.nexus.plugins.healthcheck.service.impl;

import java.util.Map;

import org.sonatype.nexus.datastore.mybatis.AbstractJsonTypeHandler;

/**
 * Stores the health check's enabled flag per repository as JSON text.
 */
public class RepositoryEnabledTypeHandler
    extends AbstractJsonTypeHandler<Map<String, Boolean>>
{
}
