package com.telralix.nexus.repository.terraform.internal.store.browse;

import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;

/**
 * Terraform browse node data access object
 */
public interface TerraformBrowseNodeDAO
    extends BrowseNodeDAO
{
}
