package com.telralix.nexus.repository.terraform.internal.store;

import org.sonatype.nexus.repository.content.store.AssetDAO;

/**
 * Terraform {@link Asset} data access object.
 */
public interface TerraformAssetDAO
    extends AssetDAO
{
}
