/*
 * Stand-in for the host's database upgrade: the migration steps a step must run after.
 */
package org.sonatype.nexus.upgrade.datastore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Dependencies
{
  DependsOn[] value();
}
