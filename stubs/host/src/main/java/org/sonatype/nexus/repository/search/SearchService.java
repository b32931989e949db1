/*
 * Stand-in for the host's search service: reads the components stored in the repositories (those the current
 * user may browse, unless the request says otherwise) and keeps those whose search record matches every criterion.
 * A criterion's attribute is that of a search mapping, whose field names the record's values compared; the query
 * contribution qualified by the attribute (or the attribute without "assets.", or the alias; else the default)
 * decides the match, or the predicate it makes does. An attribute no mapping has matches nothing. A version with a
 * pre-release part is marked prerelease. The record is filled from the component, the format's custom field
 * contributors (qualified by format) over its assets, and the search record extensions; result decorators then
 * add to each hit. The stand-in keeps no index, so a search sees every change at once.
 */
package org.sonatype.nexus.repository.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.shiro.SecurityUtils;
import org.sonatype.nexus.common.QualifierUtil;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.search.sql.SearchCustomFieldContributor;
import org.sonatype.nexus.repository.content.search.sql.SearchRecordExtension;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rest.SearchMapping;
import org.sonatype.nexus.repository.rest.SearchMappingsService;
import org.sonatype.nexus.repository.rest.sql.SearchField;
import org.sonatype.nexus.repository.search.query.SearchFilter;
import org.sonatype.nexus.repository.search.sql.SearchRecordData;
import org.sonatype.nexus.repository.search.sql.SqlSearchQueryContribution;
import org.sonatype.nexus.repository.search.sql.SqlSearchQueryContributionSupport;
import org.sonatype.nexus.repository.search.sql.SqlSearchResultDecorator;
import org.sonatype.nexus.repository.search.sql.query.syntax.SqlPredicate;
import org.sonatype.nexus.repository.security.RepositoryViewPermission;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.content.store.InternalIds.internalComponentId;

@Component
public class SearchService
{
  private static final SqlSearchQueryContributionSupport DEFAULT_CONTRIBUTION = new SqlSearchQueryContributionSupport()
  {
  };

  private final RepositoryManager repositoryManager;

  private final SearchMappingsService searchMappingsService;

  private final Map<String, SqlSearchQueryContribution> contributions;

  private final Map<String, SearchCustomFieldContributor> customFieldContributors;

  private final List<SearchRecordExtension> recordExtensions;

  private final List<SqlSearchResultDecorator> resultDecorators;

  public SearchService(
      final RepositoryManager repositoryManager,
      final SearchMappingsService searchMappingsService,
      final List<SqlSearchQueryContribution> contributions,
      final List<SearchCustomFieldContributor> customFieldContributors,
      final List<SearchRecordExtension> recordExtensions,
      final List<SqlSearchResultDecorator> resultDecorators)
  {
    this.repositoryManager = repositoryManager;
    this.searchMappingsService = searchMappingsService;
    this.contributions = QualifierUtil.buildQualifierBeanMap(contributions);
    this.customFieldContributors = QualifierUtil.buildQualifierBeanMap(customFieldContributors);
    this.recordExtensions = recordExtensions;
    this.resultDecorators = resultDecorators;
  }

  /**
   * Every component the request finds.
   */
  public Iterable<ComponentSearchResult> browse(final SearchRequest request) {
    Map<String, SearchMapping> fields = new HashMap<>();
    for (SearchMapping mapping : searchMappingsService.getAllMappings()) {
      fields.put(mapping.getAttribute(), mapping);
    }
    List<ComponentSearchResult> results = new ArrayList<>();
    for (Repository repository : repositoryManager.browse()) {
      Optional<ContentFacet> content = repository.optionalFacet(ContentFacet.class);
      if (content.isEmpty() || (request.isCheckAuthorization() && !mayBrowse(repository))) {
        continue;
      }
      Continuations.streamOf(content.get().components().byFilter("TRUE", Map.of())::browse).forEach(component -> {
        SearchRecordData record = record(repository, component);
        if (request.getSearchFilters().stream().allMatch(filter -> matches(filter, fields, record))) {
          results.add(result(repository, component, record));
        }
      });
    }
    return results;
  }

  /**
   * Returns at once: the stand-in has no index to wait for.
   */
  public void waitForCalm() {
  }

  /**
   * How many components the request finds.
   */
  public long count(final SearchRequest request) {
    return java.util.stream.StreamSupport.stream(browse(request).spliterator(), false).count();
  }

  /**
   * The page of the components the request finds, sorted as it asks (by name or version, then the other).
   */
  public SearchResponse search(final SearchRequest request) {
    List<ComponentSearchResult> results = new ArrayList<>();
    browse(request).forEach(results::add);
    java.util.Comparator<ComponentSearchResult> byName = java.util.Comparator.comparing(ComponentSearchResult::getName)
        .thenComparing(ComponentSearchResult::getVersion);
    java.util.Comparator<ComponentSearchResult> order = "version".equals(request.getSortField())
        ? java.util.Comparator.comparing(ComponentSearchResult::getVersion).thenComparing(ComponentSearchResult::getName)
        : byName;
    if (request.getSortField() != null) {
      results.sort(request.getSortDirection() == SortDirection.DESC ? order.reversed() : order);
    }
    return new SearchResponse(results.stream().skip(Math.max(0, request.getOffset())).limit(request.getLimit()).toList());
  }

  private static boolean mayBrowse(final Repository repository) {
    return SecurityUtils.getSubject().isPermitted(new RepositoryViewPermission(repository, "browse"));
  }

  private boolean matches(final SearchFilter filter, final Map<String, SearchMapping> fields, final SearchRecordData record) {
    SearchMapping mapping = fields.get(filter.getProperty());
    if (mapping == null) {
      return false;
    }
    SqlSearchQueryContribution contribution = contribution(mapping);
    if (contribution instanceof SqlSearchQueryContributionSupport support) {
      return support.matches(filter.getValue(), record.values(mapping.getField()));
    }
    return contribution.createPredicate(filter).map(predicate -> holds((SqlPredicate) predicate, record)).orElse(true);
  }

  /**
   * The contribution qualified by the mapping's attribute, by that attribute without its "assets." prefix, or by
   * the mapping's alias; else the default one.
   */
  private SqlSearchQueryContribution contribution(final SearchMapping mapping) {
    String attribute = mapping.getAttribute();
    return Optional.ofNullable(contributions.get(attribute))
        .or(() -> Optional.ofNullable(contributions.get(attribute.replaceFirst("^assets\\.", ""))))
        .or(() -> Optional.ofNullable(contributions.get(mapping.getAlias())))
        .orElse(DEFAULT_CONTRIBUTION);
  }

  /**
   * Whether one of the record's values of the predicate's field equals one of its terms (case aside).
   */
  private static boolean holds(final SqlPredicate predicate, final SearchRecordData record) {
    return predicate.getTerms().stream().anyMatch(term -> record.values(predicate.getSearchField()).stream()
        .anyMatch(value -> value.equalsIgnoreCase(String.valueOf(term.get()))));
  }

  /**
   * A version with a pre-release part: a '-' after its first character and before any build part ('+').
   */
  private static boolean isPrerelease(final String version) {
    int dash = version == null ? -1 : version.indexOf('-');
    int plus = dash < 0 ? -1 : version.indexOf('+');
    return dash > 0 && (plus < 0 || dash < plus);
  }

  private SearchRecordData record(final Repository repository, final FluentComponent component) {
    SearchRecordData record = new SearchRecordData();
    String format = repository.getFormat().getValue();
    record.add(SearchField.REPOSITORY_NAME, repository.getName());
    record.add(SearchField.FORMAT, format);
    record.add(SearchField.NAMESPACE, component.namespace());
    record.add(SearchField.NAME, component.name());
    record.add(SearchField.VERSION, component.version());
    record.add(SearchField.PRERELEASE, Boolean.toString(isPrerelease(component.version())));
    record.addKeyword(component.namespace());
    record.addKeyword(component.name());
    record.addKeyword(component.version());
    SearchCustomFieldContributor contributor = customFieldContributors.get(format);
    if (contributor != null) {
      component.assets().forEach(asset -> contributor.populateSearchCustomFields(record, asset));
    }
    recordExtensions.forEach(extension -> extension.contribute(record, component));
    return record;
  }

  private ComponentSearchResult result(
      final Repository repository,
      final FluentComponent component,
      final SearchRecordData record)
  {
    ComponentSearchResult result = new ComponentSearchResult();
    result.setId(Integer.toString(internalComponentId(component)));
    result.setRepositoryName(repository.getName());
    result.setFormat(repository.getFormat().getValue());
    result.setGroup(component.namespace());
    result.setName(component.name());
    result.setVersion(component.version());
    for (FluentAsset asset : component.assets()) {
      AssetSearchResult assetResult = new AssetSearchResult();
      assetResult.setPath(asset.path());
      assetResult.setAttributes(asset.attributes().backing());
      result.getAssets().add(assetResult);
    }
    resultDecorators.forEach(decorator -> decorator.updateComponent(result, record));
    return result;
  }
}
