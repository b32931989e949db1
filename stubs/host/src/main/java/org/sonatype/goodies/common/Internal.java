/*
 * Stand-in for the host's marker of members meant for internal use only.
 */
package org.sonatype.goodies.common;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Internal
{
}
