/*
 * Data access for the single stored FirewallIgnorePatternsData record that the store reads and
 * writes.
 */
package com.telralix.nexus.clm.internal;

import org.sonatype.nexus.datastore.api.SingletonDataAccess;

public interface FirewallIgnorePatternsDAO
    extends SingletonDataAccess<FirewallIgnorePatternsData> {}
