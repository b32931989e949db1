package com.telralix.nexus.scm.api.model;

/**
 * A commit or pull request status as the SCM server answered it when it was set.
 */
public interface Status
{
}
