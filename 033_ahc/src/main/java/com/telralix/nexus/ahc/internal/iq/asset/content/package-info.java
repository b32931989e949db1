/**
 * Tags every type in this package with the nexus.datastore.enabled feature flag.
 */
@FeatureFlag(name = "nexus.datastore.enabled")
package com.telralix.nexus.ahc.internal.iq.asset.content;

import org.sonatype.nexus.common.app.FeatureFlag;
