/**
 * Ties the components in this package to the nexus.orient.enabled feature flag.
 */
@FeatureFlag(name = "nexus.orient.enabled")
package com.telralix.nexus.blobstore.restore.orient;

import org.sonatype.nexus.common.app.FeatureFlag;
