package com.telralix.nexus.clm.internal;

import java.util.List;
import java.util.Map;

import org.sonatype.nexus.datastore.mybatis.AbstractJsonTypeHandler;

/**
 * Stores the ignore patterns by format as JSON text.
 */
public class IgnorePatternsTypeHandler
    extends AbstractJsonTypeHandler<Map<String, List<String>>>
{
}
