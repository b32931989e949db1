/*
 * Checks that the username and password fields agree with the chosen authentication method and
 * reports each problem against the field that caused it. The method is read from the
 * "authenticationType" property, with USER passed as the fallback value. PKI requires both
 * credentials to be blank, while USER requires both to be present. Errors collect in one
 * DefaultValidationResult, so an empty USER form yields two errors at once rather than stopping at
 * the first.
 */
package com.telralix.nexus.clm.internal.capability;

import com.telralix.nexus.clm.ClmAuthenticationType;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.sonatype.nexus.plugins.capabilities.ValidationResult;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.nexus.plugins.capabilities.support.validator.DefaultValidationResult;

public class ClmAuthenticationValidator
    implements Validator
{

    public static final String USER_OR_PKI_ERROR_MESSAGE =
        "To proceed with PKI Authentication, clear the username and password fields. Otherwise, please select User Authentication.";

    static final String USERNAME_REQUIRED = "User Authentication method requires the username to be set.";

    static final String PASSWORD_REQUIRED = "User Authentication method requires the password to be set.";

    @Override
    public ValidationResult validate(final Map<String, String> properties) {
        DefaultValidationResult result = new DefaultValidationResult();

        // The property value is the enum name supplied by
        // ClmAuthenticationTypeSelectableEntryProvider, e.g. "PKI"; USER is the fallback handed to
        // the parse.
        ClmAuthenticationType authenticationType = ClmAuthenticationType
            .valueOf(properties.get("authenticationType"), ClmAuthenticationType.USER);

        final String username = properties.get("username");
        final String password = properties.get("password");

        switch (authenticationType) {

            case PKI:
                // Whitespace-only values count as blank, so a username of "  " does not block PKI,
                // while any real text in either field does.
                if (StringUtils.isNotBlank(username) || StringUtils.isNotBlank(password)) {
                    result.add("authenticationType", "To proceed with PKI Authentication, clear the username and password fields. Otherwise, please select User Authentication.");
                }
                break;

            case USER:
                // Each check adds its own error, so both fields blank gives two entries, keyed
                // "username" and "password".
                if (StringUtils.isBlank(username)) {
                    result.add("username", USERNAME_REQUIRED);
                }
                if (StringUtils.isBlank(password)) {
                    result.add("password", PASSWORD_REQUIRED);
                }
                break;

            default:
                result.add("authenticationType", "unsupported authentication type " + authenticationType);
        }
        return result;
    }

    @Override
    public String explainValid() {
        return "Authentication configuration is valid";
    }

    @Override
    public String explainInvalid() {
        return "Authentication configuration is invalid";
    }
}
