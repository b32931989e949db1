/*
 * Stand-in for the host's MyBatis support: stores a map of strings (for example checksums) as JSON text.
 */
package org.sonatype.nexus.datastore.mybatis.handlers;

import java.util.Map;

import org.sonatype.nexus.datastore.mybatis.AbstractJsonTypeHandler;

public class StringMapTypeHandler
    extends AbstractJsonTypeHandler<Map<String, String>>
{
}
