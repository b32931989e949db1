/*
 * Copies a security User's id, status, email, names and roles onto a SamlUser entity, reducing
 * each role identifier to its role id string.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.saml.persist.entity.SamlUser;

import java.util.stream.Collectors;

import org.sonatype.nexus.security.role.RoleIdentifier;
import org.sonatype.nexus.security.user.User;

public class SamlUserUtil {

    private SamlUserUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Mutates and returns the passed entity, and dereferences the user's status and roles, so
     * neither may be null.
     */
    public static SamlUser userToSamlUser(User user, SamlUser samlUser) {
        samlUser.setId(user.getUserId());
        samlUser.setStatus(user.getStatus().toString());
        samlUser.setEmail(user.getEmailAddress());
        samlUser.setFirstName(user.getFirstName());
        samlUser.setLastName(user.getLastName());
        samlUser.setRoles(user.getRoles().stream()
          .map(RoleIdentifier::getRoleId)
          .collect(Collectors.toSet()));
        return samlUser;
    }
}
