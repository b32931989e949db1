/**
 * Ties the components in this package to the nexus.datastore.enabled feature flag.
 */
@FeatureFlag(name = "nexus.datastore.enabled")
package com.telralix.nexus.blobstore.restore.datastore;

import org.sonatype.nexus.common.app.FeatureFlag;
