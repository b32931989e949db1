package com.telralix.nexus.tags.datastore.gitlfs;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Qualifier value tells this provider apart from the other format providers.
 */
@Qualifier("gitlfs")
public class GitLfsComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<GitLfsComponentTagDAO>
{
}
