package com.telralix.nexus.repository.terraform.internal.store;

import org.sonatype.nexus.repository.content.store.ComponentDAO;

/**
 * Terraform {@link Component} data access object.
 */
public interface TerraformComponentDAO
    extends ComponentDAO
{
}
