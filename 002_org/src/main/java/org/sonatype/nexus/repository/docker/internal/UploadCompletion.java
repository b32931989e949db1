package org.sonatype.nexus.repository.docker.internal;

/**
 * A finished blob upload: the digest the blob was stored under and its size.
 */
public record UploadCompletion(DockerDigest digest, long size)
{
}
