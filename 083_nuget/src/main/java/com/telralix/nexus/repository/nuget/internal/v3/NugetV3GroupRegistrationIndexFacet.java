/*
 * Merges registration indexes from several group members into a single index addressed by the
 * group. mergeResponses first has the page facet rewrite each member's pages, drops members whose
 * rewrite failed or whose index has no pages, and flattens the rest into one page list. mergePages
 * then pools every leaf by package id, drops versions that compare equal, and cuts each package's
 * sorted leaves into new pages of at most 64. The new pages' parent and id are built from
 * getRepository(), the repository this facet is attached to.
 */
package com.telralix.nexus.repository.nuget.internal.v3;

import com.google.common.collect.Lists;
import com.telralix.nexus.repository.nuget.internal.v3.packagemetadata.NugetRegistrationsUtils;
import com.telralix.nexus.repository.nuget.v3.NugetServiceType;
import com.telralix.nexus.repository.nuget.v3.models.PageLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationIndex;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Facet.Exposed
@Scope("prototype")
public class NugetV3GroupRegistrationIndexFacet
    extends FacetSupport
{
  /**
   * Rewrites the responses from multiple repositories with the group URLs, then merges them into one response
   */
  public RegistrationIndex mergeResponses(
      final List<Pair<Repository, RegistrationIndex>> responses,
      final NugetServiceType serviceType,
      final Context context) {
    // rewrite indexes according to nuget spec
    // multiple indexes could arise from resolution of nested registration pages, so merge them
    // into a uniform collection for further processing
    final List<RegistrationPage> pages = responses.stream()
        .map(pair -> {
          // An IOException from one member's rewrite is logged and turned into null, so that
          // member is dropped and the others still merge.
          try {
            return rewriteIndexes(pair.getKey(), pair.getValue(), serviceType, context);
          } catch (IOException e) {
            log.warn(e.getMessage(), e);
            return null;
          }
        })
        .filter(Objects::nonNull)
        .filter(index -> index.getPages() != null)
        .flatMap(index -> index.getPages().stream())
        .collect(Collectors.toList());

    // when multiple pages describing the same package have been resolved, merge pages grouping leaf package versions
    final List<RegistrationPage> mergedPages = mergePages(pages, serviceType);

    // count is the number of merged pages, not of leaves: two packages with 100 and 10 versions
    // give pages of 64, 36 and 10, so count is 3.
    final RegistrationIndex registrationIndex = new RegistrationIndex();
    registrationIndex.setPages(new ArrayList<>(mergedPages));
    registrationIndex.setCount(mergedPages.size());
    return registrationIndex;
  }

  private RegistrationIndex rewriteIndexes(final Repository repository,
                                           final RegistrationIndex registrationIndex,
                                           final NugetServiceType groupServiceType,
                                           final Context context) throws IOException {
    final NugetV3GroupRegistrationPageFacet pageFacet =
        facet(NugetV3GroupRegistrationPageFacet.class);
    // An index without pages is returned untouched; mergeResponses then filters it out by its null
    // pages.
    if (registrationIndex.getPages() == null) {
      return registrationIndex;
    }
    final RegistrationIndex newRegistrationIndex = new RegistrationIndex();
    newRegistrationIndex.setPages(new ArrayList<>());
    // Pages are rewritten in their original order into a new index, whose count is reset to the
    // number of rewritten pages.
    for (RegistrationPage page: registrationIndex.getPages()) {
      final RegistrationPage registrationPage = pageFacet.rewritePage(repository, page, groupServiceType, context);
      newRegistrationIndex.getPages().add(registrationPage);
    }
    newRegistrationIndex.setCount(newRegistrationIndex.getPages().size());
    return newRegistrationIndex;
  }

  private List<RegistrationPage> mergePages(final List<RegistrationPage> pages,
                                            final NugetServiceType serviceType) {
    // Empty input yields an empty page list, so the merged index ends with count 0.
    if (pages.isEmpty()) {
      return Collections.emptyList();
    }

    // create a sorted set of leaf objects, grouped by package id
    final Map<String, Set<PageLeaf>> leafs = pages.stream()
        .flatMap(registrationPage -> registrationPage.getLeaves().stream())
        .collect(Collectors.groupingBy(pageLeaf -> pageLeaf.getCatalogEntry().getId(),
            Collectors.toCollection(() -> new TreeSet<>(NugetV3SemVerLeafComparator.INSTANCE))));

    // The leaves grouped above sit in TreeSets ordered by NugetV3SemVerLeafComparator. A leaf the
    // comparator deems equal to one already present is not added, so when two members return the
    // same version the leaf from the earlier member in the list is kept. groupingBy builds a
    // HashMap, so pages of different package ids follow no sorted order.
    final List<RegistrationPage> mergedPages = new ArrayList<>();
    leafs.forEach((packageId, leaves) -> {
      // enumerate leaves, splitting them into multiple chunks and create separate pages
      final List<List<PageLeaf>> leafChunks = Lists.partition(new ArrayList<>(leaves), 64);
      // Lists.partition cuts each package's sorted leaves into chunks of 64, the last holding the
      // remainder. For example, 150 versions give chunks of 64, 64 and 22, each becoming one page.
      leafChunks.forEach(chunk -> {
        final RegistrationPage page = new RegistrationPage();
        page.setParent(
            NugetRegistrationsUtils.registrationPageParent(getRepository().getUrl(), packageId, serviceType));
        page.setLeaves(chunk);
        page.setCount(chunk.size());
        // Chunks keep comparator order, so lower and upper are the versions of the first and last
        // leaf; partition never yields an empty chunk, so get(0) always finds a leaf.
        page.setLower(chunk.get(0).getCatalogEntry().getVersion());
        page.setUpper(chunk.get(chunk.size() - 1).getCatalogEntry().getVersion());
        // The id is the group-based parent with "#page" appended, joined with the lower and upper
        // versions. Since a set holds no two equal versions, chunks of one package never share a
        // lower bound.
        page.setId(NugetV3ProxyUtil.joinPath(page.getParent() + "#page", page.getLower(), page.getUpper()));
        mergedPages.add(page);
      });
    });
    return mergedPages;
  }
}
