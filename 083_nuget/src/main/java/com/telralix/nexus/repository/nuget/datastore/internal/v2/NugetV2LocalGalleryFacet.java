/*
 * Builds the V2 OData answers from stored components. packages() turns each component's first
 * asset into its nuget attribute map, filters those maps by the query and sorts them. feed and
 * count both work from that list, with feed cutting a page out of it and adding a next link. entry
 * and versions look up one id directly through NugetContentFacet.
 */
package com.telralix.nexus.repository.nuget.datastore.internal.v2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.v3.NugetV3SemVerComparator;
import com.telralix.nexus.repository.nuget.odata.ODataFeedUtils;
import com.telralix.nexus.repository.nuget.odata.ODataTemplates;

import org.apache.commons.lang3.StringUtils;
import org.odata4j.expression.EntitySimpleProperty;
import org.odata4j.expression.OrderByExpression;
import org.odata4j.producer.QueryInfo;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The V2 (OData) gallery of the repository's packages: feeds of the operations Packages, Search and
 * FindPackagesById with their query options (id, searchTerm, includePrerelease, $filter on the id and the
 * latest flags, $orderby, $skip, $top), counts, single entries and the versions of a package.
 */
@Component
@Facet.Exposed
@Scope("prototype")
public class NugetV2LocalGalleryFacet
    extends FacetSupport
{
  /**
   * Any other operation makes packages() throw IllegalArgumentException, and with it feed and
   * count.
   */
  private static final List<String> OPERATIONS = List.of("Packages", "Search", "FindPackagesById");

  public String feed(final String base, final String operation, final Map<String, String> originalQuery) {
    // Defaults are applied for filtering only; the next link is built from the original query, so
    // they are not copied into it.
    Map<String, String> query = NugetV2ODataUtils.applyQueryDefaults(originalQuery);
    int pageSize = NugetV2ODataUtils.getPageSize(query);
    int skip = NugetV2ODataUtils.getSkip(query).orElse(0);
    List<Map<String, Object>> packages = packages(operation, query);
    List<Map<String, Object>> page = packages.stream().skip(skip).limit(pageSize).toList();
    String next = null;
    // For example, with a page size of 100 and 250 matches, $skip 0 gives a next link with $skip
    // 100, and $skip 200 gives none since 300 is not below 250.
    if (skip + pageSize < packages.size()) {
      Map<String, String> nextQuery = new HashMap<>(originalQuery);
      nextQuery.put("$skip", Integer.toString(skip + pageSize));
      next = base + "/" + NugetV2ODataUtils.buildQuery(operation, nextQuery);
    }
    return ODataFeedUtils.feed(base, operation, page, next);
  }

  public int count(final String operation, final Map<String, String> originalQuery) {
    return packages(operation, NugetV2ODataUtils.applyQueryDefaults(originalQuery)).size();
  }

  /**
   * Empty when no asset exists for that id and version, which the feed handler turns into a 404.
   */
  public Optional<String> entry(final String base, final String id, final String version) {
    return facet(NugetContentFacet.class).findAsset(id, version)
        .map(asset -> ODataFeedUtils.entry(base, attributes(asset)));
  }

  /**
   * The versions of the package, in version order.
   */
  public List<String> versions(final String id) {
    // Lists every component of the id, prerelease or not, with no query filtering.
    return facet(NugetContentFacet.class).findComponents(id).stream()
        .map(FluentComponent::version)
        .sorted(NugetV3SemVerComparator.INSTANCE)
        .toList();
  }

  private List<Map<String, Object>> packages(final String operation, final Map<String, String> query) {
    if (!OPERATIONS.contains(operation)) {
      throw new IllegalArgumentException("Unknown operation " + operation);
    }
    // Only $orderby is used from the parsed OData query; the other options come from the helper
    // calls below.
    QueryInfo odata = NugetV2ODataUtils.parseQuery(query);
    String id = NugetV2ODataUtils.getPackageId(query).orElse(null);
    List<String> terms = NugetV2ODataUtils.extractSearchTerms(query);
    boolean latest = NugetV2ODataUtils.extractIsLatestVersionQueryParam(query);
    boolean absoluteLatest = NugetV2ODataUtils.extractIsAbsoluteLatestVersionQueryParam(query);
    // Prerelease packages are included unless includePrerelease, after stripping quotes and
    // spaces, is "false" in any case. A missing parameter strips to null and so includes them,
    // while 'false' excludes them.
    boolean prerelease = !"false".equalsIgnoreCase(StringUtils.strip(query.get("includePrerelease"), "\" '"));
    NugetContentFacet content = facet(NugetContentFacet.class);
    Iterable<FluentComponent> components = id != null ? content.findComponents(id) : content.findComponents();
    List<Map<String, Object>> packages = new ArrayList<>();
    for (FluentComponent component : components) {
      // Only a component's first asset is used; a component with no asset adds nothing.
      component.assets().stream().findFirst().map(NugetV2LocalGalleryFacet::attributes)
          .filter(attributes -> matches(attributes, terms, latest, absoluteLatest, prerelease))
          .ifPresent(packages::add);
    }
    packages.sort(order(odata.orderBy));
    return packages;
  }

  /**
   * The order of $orderby (its package properties, each ascending or descending), then by id and version.
   */
  private static Comparator<Map<String, Object>> order(@Nullable final List<OrderByExpression> orderBy) {
    // Starts from a comparator that finds everything equal so each $orderby key can be chained
    // after it; expressions that are not a simple property are skipped.
    Comparator<Map<String, Object>> order = (a, b) -> 0;
    for (OrderByExpression expression : orderBy != null ? orderBy : List.<OrderByExpression>of()) {
      if (expression.getExpression() instanceof EntitySimpleProperty property) {
        Comparator<Map<String, Object>> byProperty = by(attribute(property.getPropertyName()));
        order = order.thenComparing(
            expression.getDirection() == OrderByExpression.Direction.DESCENDING ? byProperty.reversed() : byProperty);
      }
    }
    // Id and version break ties, so equal keys sort the same way on every request.
    return order.thenComparing(by("id")).thenComparing(by("version"));
  }

  /**
   * The asset attribute of an OData package property.
   */
  private static String attribute(final String property) {
    // PROPERTIES pairs an OData name with an attribute name, and the name is matched ignoring
    // case; an unknown one throws and fails the request.
    return ODataTemplates.PROPERTIES.stream()
        .filter(names -> names[0].equalsIgnoreCase(property))
        .map(names -> names[1])
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Unknown property " + property));
  }

  /**
   * Versions in version order, numbers by value, other values as text without case.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Comparator<Map<String, Object>> by(final String attribute) {
    if ("version".equals(attribute)) {
      // Compared as text by the semantic version comparator; a missing version compares as an
      // empty string.
      return Comparator.comparing(p -> text(p.get(attribute)), NugetV3SemVerComparator.INSTANCE);
    }
    return (a, b) -> {
      Object left = a.get(attribute);
      Object right = b.get(attribute);
      // Numbers compare by value whatever their type, so an Integer 3 sorts before a Long 10.
      if (left instanceof Number x && right instanceof Number y) {
        return Double.compare(x.doubleValue(), y.doubleValue());
      }
      if (left instanceof Comparable x && right != null && left.getClass() == right.getClass()) {
        return x.compareTo(right);
      }
      // Anything else compares as lowercased text, with a missing value as an empty string that
      // sorts first.
      return text(left).toLowerCase(Locale.ENGLISH).compareTo(text(right).toLowerCase(Locale.ENGLISH));
    };
  }

  private static boolean matches(final Map<String, Object> attributes, final List<String> terms, final boolean latest,
                                 final boolean absoluteLatest, final boolean prerelease)
  {
    // A term passes if it occurs anywhere in the lowercased keywords. With no terms every package
    // passes, and each flag filters only when set.
    String keywords = text(attributes.get("keywords")).toLowerCase(Locale.ENGLISH);
    return (terms.isEmpty() || terms.stream().anyMatch(keywords::contains))
        && (!latest || Boolean.TRUE.equals(attributes.get("is_latest_version")))
        && (!absoluteLatest || Boolean.TRUE.equals(attributes.get("is_absolute_latest_version")))
        && (prerelease || !Boolean.TRUE.equals(attributes.get("is_prerelease")));
  }

  private static Map<String, Object> attributes(final FluentAsset asset) {
    return asset.attributes().child("nuget").backing();
  }

  private static String text(@Nullable final Object value) {
    return value != null ? value.toString() : "";
  }
}
