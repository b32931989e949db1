/*
 * Stand-in for the host's password service: Shiro's default hashing of user passwords.
 */
package org.sonatype.nexus.security.internal;

import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.springframework.stereotype.Component;

@Component
public class DefaultSecurityPasswordService
    extends DefaultPasswordService
{
}
