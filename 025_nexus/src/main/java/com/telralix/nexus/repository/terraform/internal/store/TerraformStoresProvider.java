package com.telralix.nexus.repository.terraform.internal.store;

import com.telralix.nexus.repository.terraform.internal.store.browse.TerraformBrowseNodeDAO;

import org.sonatype.nexus.repository.content.store.FormatStoreSupport;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Terraform store provider
 */
@Qualifier("terraform")
public class TerraformStoresProvider
    extends FormatStoreSupport<TerraformContentRepositoryDAO, TerraformComponentDAO, TerraformAssetDAO, TerraformAssetBlobDAO, TerraformBrowseNodeDAO>
{
}
