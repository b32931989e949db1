/*
 * Stand-in for the host's Maven content store: the content tables of format maven2, made at start as every
 * format's are (the stand-in has no Maven recipes; the tables stay empty).
 */
package org.sonatype.nexus.repository.maven.internal.store;

import org.sonatype.nexus.repository.content.store.FormatStoreSupport;
import org.sonatype.nexus.repository.maven.Maven2Format;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier(Maven2Format.NAME)
public class Maven2StoresProvider
    extends FormatStoreSupport<Maven2ContentRepositoryDAO, Maven2ComponentDAO, Maven2AssetDAO, Maven2AssetBlobDAO,
    Maven2BrowseNodeDAO>
{
}
