/*
 * Contract deciding whether the artifact a request targets in a repository passes checksum
 * validation under a given policy.
 */
package com.telralix.nexus.procurement.rules.checksum;

import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.ChecksumPolicy;
import org.sonatype.nexus.proxy.repository.Repository;

public interface ChecksumChecker
{

    public boolean isValidChecksum( Repository repo, ResourceStoreRequest request, ChecksumPolicy policy );
}
