/*
 * Host, owner, repository and ref used to build a Git archive URL.
 */
package com.telralix.nexus.repository.terraform.internal.git.provider;

public record GitDownloadableInfo(String server, String owner, String repo, String versionIdentifier) {
}
