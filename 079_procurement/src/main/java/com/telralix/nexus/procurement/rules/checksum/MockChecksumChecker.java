/*
 * Checksum checker that ignores the repository, request and policy and reports every checksum as
 * valid, so any checksum rule using it evaluates to APPROVED.
 */
package com.telralix.nexus.procurement.rules.checksum;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.ChecksumPolicy;
import org.sonatype.nexus.proxy.repository.Repository;

@Singleton
@Named
public class MockChecksumChecker
    implements ChecksumChecker
{

    public MockChecksumChecker()
    {

    }

    @Override
    public boolean isValidChecksum( Repository repo, ResourceStoreRequest request, ChecksumPolicy policy )
    {
        return true;
    }
}
