package com.telralix.nexus.repository.terraform.internal.store;

import org.sonatype.nexus.repository.content.store.AssetBlobDAO;

/**
 * Terraform {@link AssetBlob} data access object.
 */
public interface TerraformAssetBlobDAO
    extends AssetBlobDAO
{
}
