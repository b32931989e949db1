/*
 * License checker that ignores its inputs and always reports a license present, so a license rule
 * approves unless it is negated.
 */
package com.telralix.nexus.procurement.rules.license;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.repository.Repository;

@Singleton
@Named
public class MockLicenseChecker
    implements LicenseChecker
{

    public MockLicenseChecker()
    {

    }

    @Override
    public boolean hasLicense( Repository repo, ResourceStoreRequest request, String data )
    {
        return true;
    }
}
