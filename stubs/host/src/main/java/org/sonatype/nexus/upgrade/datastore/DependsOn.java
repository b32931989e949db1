/*
 * Stand-in for the host's database upgrade: a migration step that must run after another one.
 */
package org.sonatype.nexus.upgrade.datastore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(Dependencies.class)
public @interface DependsOn
{
  Class<?> value();
}
