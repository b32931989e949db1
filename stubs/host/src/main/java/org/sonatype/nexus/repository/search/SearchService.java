/*
 * Stand-in for the host's search service: reads the components stored in the repositories (those the current
 * user may browse, unless the request says otherwise) and keeps those whose search record matches every criterion.
 * A criterion's attribute is that of a search mapping, whose field names the record's values compared; the query
 * contribution qualified by the attribute (else the default) decides the match. An attribute no mapping has
 * matches nothing. The record is filled from the component, the format's custom field contributors (qualified by
 * format) over its assets, and the search record extensions; result decorators then add to each hit. The stand-in
 * keeps no index, so a search sees every change at once.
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
import org.sonatype.nexus.repository.search.sql.SqlSearchQueryContributionSupport;
import org.sonatype.nexus.repository.search.sql.SqlSearchResultDecorator;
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

  private final Map<String, SqlSearchQueryContributionSupport> contributions;

  private final Map<String, SearchCustomFieldContributor> customFieldContributors;

  private final List<SearchRecordExtension> recordExtensions;

  private final List<SqlSearchResultDecorator> resultDecorators;

  public SearchService(
      final RepositoryManager repositoryManager,
      final SearchMappingsService searchMappingsService,
      final List<SqlSearchQueryContributionSupport> contributions,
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
    Map<String, SearchField> fields = new HashMap<>();
    for (SearchMapping mapping : searchMappingsService.getAllMappings()) {
      fields.put(mapping.getAttribute(), mapping.getField());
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

  private boolean matches(final SearchFilter filter, final Map<String, SearchField> fields, final SearchRecordData record) {
    SearchField field = fields.get(filter.getProperty());
    if (field == null) {
      return false;
    }
    return contributions.getOrDefault(filter.getProperty(), DEFAULT_CONTRIBUTION)
        .matches(filter.getValue(), record.values(field));
  }

  private SearchRecordData record(final Repository repository, final FluentComponent component) {
    SearchRecordData record = new SearchRecordData();
    String format = repository.getFormat().getValue();
    record.add(SearchField.REPOSITORY_NAME, repository.getName());
    record.add(SearchField.FORMAT, format);
    record.add(SearchField.NAMESPACE, component.namespace());
    record.add(SearchField.NAME, component.name());
    record.add(SearchField.VERSION, component.version());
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
