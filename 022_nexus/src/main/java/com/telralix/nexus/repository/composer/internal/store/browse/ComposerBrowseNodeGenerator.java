/*
 * Builds Composer browse nodes from asset paths, using the inherited path-based generator
 * unchanged as the composer-qualified singleton.
 */
package com.telralix.nexus.repository.composer.internal.store.browse;

import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.content.browse.AssetPathBrowseNodeGenerator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Singleton
@Component
@Qualifier("composer")
public class ComposerBrowseNodeGenerator extends AssetPathBrowseNodeGenerator
{
}
