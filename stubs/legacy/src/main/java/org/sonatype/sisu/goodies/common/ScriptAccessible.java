/*
 * Stand-in for the older host's goodies library: marks a member a configuration script may call.
 */
package org.sonatype.sisu.goodies.common;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface ScriptAccessible
{
}
