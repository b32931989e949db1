/*
 * Stand-in for the host's data access API: the mapper XML of the annotated DAO is a template; each DAO that
 * extends it gets the template's statements with "${<value>}" replaced (for example the format's name).
 */
package org.sonatype.nexus.datastore.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SchemaTemplate
{
  String value();
}
