/*
 * Spring component qualified "docker" that binds ComponentTagConfigurationSupport to the docker
 * DAO and adds no behaviour of its own.
 */
package com.telralix.nexus.tags.datastore.docker;

import com.telralix.nexus.tags.datastore.ComponentTagConfigurationSupport;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("docker")
public class DockerComponentTagStoreProvider
    extends ComponentTagConfigurationSupport<DockerComponentTagDAO>
{
}
