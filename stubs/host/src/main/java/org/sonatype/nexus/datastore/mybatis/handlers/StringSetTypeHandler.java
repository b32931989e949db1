/*
 * Stand-in for the host's MyBatis support: stores a set of strings (for example a user's roles) as JSON text.
 */
package org.sonatype.nexus.datastore.mybatis.handlers;

import java.util.Set;

import org.sonatype.nexus.datastore.mybatis.AbstractJsonTypeHandler;

public class StringSetTypeHandler
    extends AbstractJsonTypeHandler<Set<String>>
{
}
