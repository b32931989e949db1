/*
 * Stand-in for the host's data access API: a MyBatis mapper of the data store; its statements come from the
 * mapper XML beside it (and from its schema template, if it extends one).
 */
package org.sonatype.nexus.datastore.api;

public interface DataAccess
{
}
