/*
 * Copies the tags annotation from a search hit onto REST component results that are TagComponentXO
 * instances. It returns the same object it was given in every case, changed or not.
 */
package com.telralix.nexus.tags.search;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.tags.api.TagComponentXO;

import jakarta.inject.Singleton;

import java.util.HashSet;
import java.util.List;

import org.sonatype.nexus.repository.rest.SearchResourceExtension;
import org.sonatype.nexus.repository.rest.api.ComponentXO;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, cloud = true)
@Singleton
@Component
public class TagSearchResourceExtension
    implements SearchResourceExtension
{
  @Override
  public ComponentXO updateComponentXO(final ComponentXO componentXO, final ComponentSearchResult hit) {
    // Other ComponentXO types have no tags field, so they pass through untouched.
    if (!(componentXO instanceof TagComponentXO)) {
      return componentXO;
    }

    Object tags = hit.getAnnotation(TagsSearchMappings.TAGS);
    return updateComponentXO(componentXO, tags);
  }

  private static ComponentXO updateComponentXO(final ComponentXO componentXO, final Object obj) {
    // A missing annotation (null) or any value that is not a List leaves the tags as they were.
    if (obj instanceof List) {
      TagComponentXO tagComponentXO = (TagComponentXO) componentXO;
      // The unchecked cast assumes the list holds strings. The HashSet drops duplicate names and
      // any ordering.
      tagComponentXO.setTags(new HashSet<>((List<String>) obj));
      return componentXO;
    }
    return componentXO;
  }
}
