/*
 * Stand-in for the host's upgrade API: the data version from which a recipe is available.
 */
package org.sonatype.nexus.common.upgrade;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AvailabilityVersion
{
  String from();
}
