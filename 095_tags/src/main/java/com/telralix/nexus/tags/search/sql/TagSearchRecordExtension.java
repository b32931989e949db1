/*
 * Puts each component's tags into the SQL search record built for it, so the tags are stored with
 * the search data for that component. The component tag store manager and tag store are only
 * passed on to the inherited support class, which does the tag lookup for the component.
 */
package com.telralix.nexus.tags.search.sql;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.tags.TagStore;
import com.telralix.nexus.tags.datastore.ComponentTagStoreManager;
import com.telralix.nexus.tags.search.TagSearchExtensionSupport;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.search.sql.SearchRecordExtension;
import org.sonatype.nexus.repository.search.sql.SearchRecord;
import org.springframework.stereotype.Component;

@Singleton
@ConditionalOnEdition(pro = true, cloud = true)
@Component
public class TagSearchRecordExtension
    extends TagSearchExtensionSupport implements SearchRecordExtension
{
  @Inject
  public TagSearchRecordExtension(final ComponentTagStoreManager componentTagStoreManager,
                                  final TagStore tagStore) {
    super(componentTagStoreManager, tagStore);
  }

  @Override
  public void contribute(final SearchRecord searchRecord, final FluentComponent component) {
    // This replaces any tag list the record already held; the list comes from getTags in the
    // support class.
    searchRecord.setTags(getTags(component));
  }
}
