/*
 * Contract deciding whether the artifact a request targets carries a license from the given
 * license data.
 */
package com.telralix.nexus.procurement.rules.license;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

public interface LicenseChecker
{

    public boolean hasLicense( Repository repo, ResourceStoreRequest request, String licenseData );
}
