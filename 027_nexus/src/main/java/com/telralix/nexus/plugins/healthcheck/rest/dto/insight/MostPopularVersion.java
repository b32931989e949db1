/*
 * Immutable record pairing a component identifier with its most popular version string and a
 * capped flag.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto.insight;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

public record MostPopularVersion (ComponentIdentifier componentIdentifier,
                                  @Deprecated GA ga,
                                  String mostPopularVersion,
                                  Boolean capped) {}
