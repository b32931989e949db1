/**
 * Tags this package with two grouped feature flags, nexus.app.scan.enabled and
 * nexus.datastore.enabled.
 */
@FeatureFlagGroup({@FeatureFlag(name = "nexus.app.scan.enabled"), @FeatureFlag(name = "nexus.datastore.enabled")})
package com.telralix.nexus.ahc.internal.iq.component;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.FeatureFlagGroup;
