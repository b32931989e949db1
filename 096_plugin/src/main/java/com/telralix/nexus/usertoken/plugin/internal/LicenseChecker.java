/*
 * Supplies one shared, injectable license checker whose behaviour comes from its base class, set
 * up with the "usertoken" feature.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.telralix.nexus.pluginkit.support.license.LicenseCheckerSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.Feature;

@Named
@Singleton
public class LicenseChecker extends LicenseCheckerSupport {
	@Inject
	public LicenseChecker(@Named("usertoken") final Feature feature) {
		super(feature);
	}
}
