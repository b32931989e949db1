package org.sonatype.nexus.repository.docker.internal.datastore.store;

/**
 * The foreign layers of Docker manifests: layers a manifest names by URL ("urls"), which the registry does not
 * hold. Nothing is stored for them; a manifest naming them is taken without them (see
 * {@code V2Manifest#referencedDigests}).
 */
public class DockerForeignLayersProvider
{
}
