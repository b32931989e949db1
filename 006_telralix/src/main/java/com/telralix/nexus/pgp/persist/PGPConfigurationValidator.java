/*
 * Contract for checking key server URL lists, returning collected validation messages instead of
 * throwing.
 */
package com.telralix.nexus.pgp.persist;

import java.util.List;

import org.sonatype.configuration.validation.ValidationResponse;

public interface PGPConfigurationValidator
{
    ValidationResponse validateServerUrls(List<String> serverUrls);

}
