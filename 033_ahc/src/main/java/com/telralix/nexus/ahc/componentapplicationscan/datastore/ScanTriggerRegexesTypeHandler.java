package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import java.util.List;

import org.sonatype.nexus.datastore.mybatis.AbstractJsonTypeHandler;

/**
 * Stores the regexes that trigger a scan as JSON text.
 */
public class ScanTriggerRegexesTypeHandler
    extends AbstractJsonTypeHandler<List<String>>
{
}
