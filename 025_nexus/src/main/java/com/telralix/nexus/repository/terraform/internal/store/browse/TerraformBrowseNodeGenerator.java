/*
 * Builds browse tree nodes for terraform repositories from asset paths, entirely through the
 * inherited generator, selected by the terraform qualifier.
 */
package com.telralix.nexus.repository.terraform.internal.store.browse;

import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.content.browse.AssetPathBrowseNodeGenerator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Singleton
@Component
@Qualifier("terraform")
public class TerraformBrowseNodeGenerator
    extends AssetPathBrowseNodeGenerator
{
}
