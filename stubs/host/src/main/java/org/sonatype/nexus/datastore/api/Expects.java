/*
 * Stand-in for the host's data access API: the annotated DAO's tables refer to those of the DAOs named, which
 * are registered first.
 */
package org.sonatype.nexus.datastore.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Expects
{
  Class<? extends DataAccess>[] value();
}
