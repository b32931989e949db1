/*
 * Stand-in for the older host's goodies library: marks a member a template may call.
 */
package org.sonatype.sisu.goodies.template;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface TemplateAccessible
{
}
