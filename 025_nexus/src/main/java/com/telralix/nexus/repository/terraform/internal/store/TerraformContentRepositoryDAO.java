package com.telralix.nexus.repository.terraform.internal.store;

import org.sonatype.nexus.repository.content.store.ContentRepositoryDAO;

/**
 * Terraform {@link ContentRepository} data access object.
 */
public interface TerraformContentRepositoryDAO
    extends ContentRepositoryDAO
{
}
