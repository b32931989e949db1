/*
 * Stand-in for the host's validation support (a group takes it; nothing of it is called through the
 * stand-in).
 */
package org.sonatype.nexus.validation;

import org.springframework.stereotype.Component;

@Component
public class ConstraintViolationFactory
{
}
