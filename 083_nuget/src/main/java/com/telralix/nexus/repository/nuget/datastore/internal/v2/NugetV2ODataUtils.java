package com.telralix.nexus.repository.nuget.datastore.internal.v2;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.telralix.nexus.repository.nuget.internal.NugetDataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.resources.OptionsQueryParser;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.view.Parameters;

/**
 * Common functionality used within NuGet V2 classes.
 *
 * @see com.telralix.nexus.repository.nuget.internal.NugetDataUtils
 */
public class NugetV2ODataUtils {

  // page size requested from remote repositories
  private static final int TWO_PAGES = 80;

  /**
   * Jackson's ObjectMapper can be shared across threads once configured, so one static instance
   * serves every call.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  private static final String FILTER_QUERY_VALUE = "tolower(Id) eq ";

  private static final String FILTER = "$filter";

  /**
   * The copy is case-insensitive, so "$FILTER" and "$filter" are found alike and later lookups on
   * the returned map ignore key case. The caller's map is never modified.
   */
  public static Map<String, String> applyQueryDefaults(final Map<String, String> originalQuery) {
    Map<String, String> query = new CaseInsensitiveMap<>(originalQuery);

    if (query.containsKey(FILTER)) {
      String filter = query.get(FILTER);
      query.put(FILTER, applyQueryDefaultsToFilterParam(filter));
    }
    return query;
  }

  private static String applyQueryDefaultsToFilterParam(final String filter) {
    // Null and empty filters are returned unchanged.
    if (StringUtils.isEmpty(filter)) {
      return filter;
    }

    // Order matters. Explicit "X eq True" is first reduced to the bare name, then every bare name
    // is wrapped. For example, "IsLatestVersion eq true and Id eq 'a'" becomes "(IsLatestVersion
    // eq true) and Id eq 'a'". Wrapping first would give "(IsLatestVersion eq true) eq True". The
    // wrapped name keeps the case it was matched with.
    return filter.replaceAll("(?i)IsLatestVersion eq True", "IsLatestVersion")
        .replaceAll("(?i)IsAbsoluteLatestVersion eq True", "IsAbsoluteLatestVersion")
        .replaceAll("(?i)(IsLatestVersion|IsAbsoluteLatestVersion)", "($1 eq true)");
  }

  /**
   * Extracts the skip clause from the query map, if available
   *
   * @param query the param map
   * @return an optional integer representing the skip value
   */
  public static Optional<Integer> getSkip(final Map<String, String> query) {
    // A non-numeric $skip throws NumberFormatException here, unlike extractQueryParamAsInteger,
    // which returns null.
    String skip = query.get("$skip");
    if (skip == null) {
      return Optional.empty();
    }
    return Optional.of(Integer.parseInt(skip));
  }

  /**
   * Checks the query for an id or a filter statement
   *
   * @param query the Map of query conditions
   * @return an Optional of type String which can contain a value
   */
  public static Optional<String> getPackageId(final Map<String, String> query) {
    String packageId = query.get("id");
    // With neither "id" nor $filter present, there is nothing to look up.
    if (packageId == null && query.get(FILTER) == null) {
      return Optional.empty();
    }

    // First, try to find ID from filter
    if (query.get(FILTER) != null) {
      // $filter takes precedence. If a filter is present but has no "tolower(Id) eq '...'" clause,
      // the result is empty even when "id" is set.
      return getPackageIdFromQueryFilter(query);
    }
    // Surrounding quotes and spaces are stripped, so "'Foo'" gives "Foo".
    return Optional.ofNullable(StringUtils.strip(packageId, "\" '"));
  }

  /**
   * Extracts the data between 'tolower(Id) eq ' and ' statements in a filter query
   *
   * @param query the Map of query conditions
   * @return an Optional of type String which can contain a value
   */
  private static Optional<String> getPackageIdFromQueryFilter(final Map<String, String> query) {
    String filter = query.get(FILTER);
    // The prefix match is case-sensitive. For example, "tolower(Id) eq 'foo' and x" gives "foo".
    // With no such clause, substringBetween returns null and the result is empty.
    return Optional.ofNullable(StringUtils.substringBetween(filter, FILTER_QUERY_VALUE + "'", "'"));
  }

  /**
   * Convert a map of query parameter key values (from the URL) into an ODataServiceHost.Option QueryInfo object
   * We have to do this because org.odata4j will complain if it doesn't recognise any of the query parameters
   * By genning the object as query parameters we know when it doesn't recognise the parameter so we can return a 400
   */
  static QueryInfo parseQuery(final Map<String, String> query) {
    try {
      // The parsed result is used only for $top, but parsing every listed option makes bad syntax
      // in any of them fail as IllegalArgumentException.
      return new QueryInfo(null,
          OptionsQueryParser.parseTop(query.get("$top")),
          OptionsQueryParser.parseSkip(query.get("$skip")),
          OptionsQueryParser.parseFilter(query.get("$filter")),
          OptionsQueryParser.parseOrderBy(query.get("$orderby")),
          OptionsQueryParser.parseSkipToken(query.get("$skiptoken")),
          null,
          null,
          null
      );
    } catch (RuntimeException e) {
      // parseXXX functions throw RuntimeExceptions
      throw new IllegalArgumentException("Bad Request - Error in query syntax.", e);
    }
  }

  /**
   * Throws IllegalArgumentException when any supported option has invalid syntax.
   */
  public static int getPageSize(final Map<String, String> query) {
    return getPageSize(parseQuery(query));
  }

  /**
   * Extracts the page size to be returned from the query Map. Defaults to 40.
   *
   * @param odata the query options from the OData4j package
   * @return an integer representing the page size
   */
  private static int getPageSize(final QueryInfo odata) {
    int pageSize = 40;
    // $top can only lower the default of 40. For example, top=10 gives 10, top=100 gives 40, and
    // no top gives 40.
    if (odata.top != null && odata.top < pageSize) {
      pageSize = odata.top;
    }
    return pageSize;
  }

  /**
   * Extract the boolean value from the searchCriteria map and return it.
   * The value can be a Boolean (stored as such) or a String which can be parsed into a Boolean.
   * 
   * @param source the source instance to extract from
   * @param key the key to retrieve from the source
   * @return an Optional holding the reference to the Boolean value; empty if not found or the value is neither a
   * Boolean nor a String
   */
  public static Optional<Boolean> extractBooleanValue(final Map<String, ?> source, final String key) {
    Object value = source.get(key);
    if (value instanceof Boolean) {
      return Optional.of((Boolean) value);
    } else if (value instanceof String) {
      // Any string other than "true" (ignoring case) yields false, not empty. For example, "yes"
      // gives Optional.of(false).
      return Optional.of(Boolean.parseBoolean((String) value));
    } else {
      return Optional.empty();
    }
  }

  /**
   * Create a Boolean value 'isLatestVersion' indicating whether the package is latest version
   *
   * @param query the query with the $filter containing the IsLatestVersion parameter
   * @return a Boolean true when the IsLatestVersion parameter exists in the filter
   */
  public static Boolean extractIsLatestVersionQueryParam(final Map<String,String> query) {
    // containsValue compares whole values exactly and case-sensitively. It is true only when some
    // value equals this text, as produced by applyQueryDefaults.
    return query.containsValue("(IsLatestVersion eq true)");
  }

  /**
   * Create a Boolean value 'IsAbsoluteLatestVersion' indicating whether the package is absolute latest version
   *
   * @param query the query with the $filter containing the IsAbsoluteLatestVersion parameter
   * @return a Boolean true when the IsAbsoluteLatestVersion parameter exists in the filter
   */
  public static Boolean extractIsAbsoluteLatestVersionQueryParam(final Map<String,String> query) {
    return query.containsValue("(IsAbsoluteLatestVersion eq true)");
  }

  /**
   * Extracts the searchTerms from the query
   *
   * @param query Map of the queries
   * @return list of search terms
   */
  public static List<String> extractSearchTerms(final Map<String, String> query) {
    String searchTermParam = query.getOrDefault("searchTerm", "");
    // Terms are split on '+' or whitespace. For example, "'Json NET+Core'" gives [json, net,
    // core]. A missing or blank searchTerm yields an empty list, because the blank pieces are
    // filtered out.
    return Arrays.stream(StringUtils.strip(searchTermParam, "\" '").split("[+\\s]+"))
        .map(searchTerm -> searchTerm.toLowerCase())
        .filter(searchTerm -> StringUtils.isNotBlank(searchTerm))
        .collect(Collectors.toList());
  }

  /**
   * Update the Nuget V2 derived text fields
   *
   * @param assetFormatAttributes the map containing the fields
   */
  public static void updateDerivedTextFields(final Map<String, Object> assetFormatAttributes) {
    // skipNulls keeps missing fields from appearing as "null". The joined text is lowercased so
    // keyword matching ignores case.
    Joiner joiner = Joiner.on(" ").skipNulls();
    String keywords = joiner.join(
        assetFormatAttributes.get("id"),
        assetFormatAttributes.get("title"),
        assetFormatAttributes.get("description"),
        assetFormatAttributes.get("tags"),
        assetFormatAttributes.get("authors"));
    assetFormatAttributes.put("keywords", keywords.toLowerCase());
  }

  /**
   * Extracts asset attributes from the {@code metadata} and returns a map.
   *
   * @param metadata the entity extracted from it
   * @return a map of asset attribute keys to values
   */
  public static Map<String, Object> extractAssetFormatAttributes(final Map<String,String> metadata) {
      Map<String,Object> attributes = new HashMap<>();
      // Metadata keys are expected in upper case. Absent keys store null values.
      attributes.put("authors", metadata.get("AUTHORS"));
      attributes.put("copyright", metadata.get("COPYRIGHT"));
      attributes.put("dependencies", metadata.get("DEPENDENCIES"));
      attributes.put("description", metadata.get("DESCRIPTION"));
      attributes.put("gallery_details_url", metadata.get("GALLERYDETAILSURL"));
      attributes.put("icon_url", metadata.get("ICONURL"));
      attributes.put("id", metadata.get("ID"));
      attributes.put("is_prerelease", NugetDataUtils.isPrerelease(metadata));
      attributes.put("language", metadata.get("LANGUAGE"));
      attributes.put("license", metadata.get("LICENSE"));
      attributes.put("license_type", metadata.get("LICENSETYPE"));
      attributes.put("license_url", metadata.get("LICENSEURL"));
      attributes.put("location", metadata.get("LOCATION"));
      attributes.put("package_hash", metadata.get("PACKAGEHASH"));
      attributes.put("package_hash_algorithm", metadata.get("PACKAGEHASHALGORITHM"));
      // PACKAGESIZE is required. A missing or non-numeric value throws NumberFormatException.
      attributes.put("package_size", Long.parseLong(metadata.get("PACKAGESIZE")));
      attributes.put("project_url", metadata.get("PROJECTURL"));
      attributes.put("release_notes", metadata.get("RELEASENOTES"));
      attributes.put("report_abuse_url", metadata.get("REPORTABUSEURL"));
      // A missing value parses as false.
      attributes.put("require_license_acceptance", Boolean.parseBoolean(metadata.get("REQUIRELICENSEACCEPTANCE")));
      attributes.put("summary", metadata.get("SUMMARY"));
      attributes.put("tags", metadata.get("TAGS"));
      attributes.put("title", metadata.get("TITLE"));
      attributes.put("version", NugetDataUtils.normalizeVersion(metadata));
      attributes.put("min_client_version", metadata.get("MINCLIENTVERSION"));

      return attributes;
  }

  public static Map<String, String> extractComponentFormatAttributes(final Map<String,String> metadata) {
    // ID is required. A missing ID throws NullPointerException.
    String id = Objects.requireNonNull(metadata.get("ID"));
    String version = NugetDataUtils.checkVersion(NugetDataUtils.normalizeVersion(metadata));

    Map<String,String> formatAttributes = new HashMap<>();
    formatAttributes.put("id", id);
    formatAttributes.put("package_hash", metadata.get("PACKAGEHASH"));
    formatAttributes.put("package_hash_algorithm", metadata.get("PACKAGEHASHALGORITHM"));
    formatAttributes.put("title", metadata.get("TITLE"));
    formatAttributes.put("version", version);
    return formatAttributes;
  }

  /**
   * Attempts to parse the source String into an int. Returns 0 if unparsable.
   * @param source the String to parse. May be null.
   * @return the parsed int (or 0 if unparsable).
   */
  public static int parseIntOrZero(@Nullable final String source) {
    // A null or unparsable input gives 0, which callers cannot tell apart from a literal "0".
    if (source == null) {
      return 0;
    }

    int target;
    try {
      target = Integer.parseInt(source);
    }
    catch (NumberFormatException e) {
      target = 0;
    }
    return target;
  }

  /**
   * Step through Maps and pull out entries and put them into a single Map
   * @param maps Maps to concatenate into a single Map
   * @return a new Map that includes all provided Maps
   */
  public static Map<String, Object> concat(final Map<String, ?>... maps) {
    Map<String, Object> result = new HashMap<>();
    for(Map<String, ?> map: maps) {
      // On duplicate keys, later maps overwrite earlier ones.
      result.putAll(map);
    }
    return result;
  }

  /**
   * Attempt to extract the specified query key and parse it as an Integer
   * @param queryParams Map to extract the key value from
   * @param queryParamName Param key to extract the value from
   * @return the integer value of the specified queryParam. Null if none exists
   */
  @Nullable
  public static Integer extractQueryParamAsInteger(final Map<String, String> queryParams, final String queryParamName) {
    String value = queryParams.get(queryParamName);
    if (value == null) {
      return null;
    }
    try {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  public static Map<String, String> asMap(final Parameters parameters) {
    Map<String, String> query = new HashMap<>();
    for (String param: parameters.names()) {
      // Only one value per name is kept, whatever parameters.get returns for that name.
      query.put(param, parameters.get(param));
    }
    return query;
  }

  /**
   * Extend/Modify the provided query to account for additional query parameters, based on the parameters provided.
   *
   * This method is used to adjust queries for NuGet V2 Remote queries
   */
  public static Map<String, String> modifyQueryForRemote(
      final String queryOperation,
      final Map<String, String> query,
      final Integer top,
      final Integer skip
  ) {
    // The caller's map is copied, never modified.
    Map<String, String> modifiedQuery = new HashMap<>(query);
    // For Search with both paging values, the remote is always asked for the first 80 entries,
    // whatever the requested skip.
    if ("Search".equals(queryOperation) && top != null && skip != null) {
      modifiedQuery.put("$top", String.valueOf(TWO_PAGES));
      modifiedQuery.put("$skip", "0");
    }
    else if (top == null || top > TWO_PAGES) {
      modifiedQuery.put("$top", String.valueOf(TWO_PAGES));
    }
    return modifiedQuery;
  }

  public static String buildPackagesRemoteQuery(final String id, final String version) {
    // For example, ("Foo", "1.0.0") gives Packages(Id='Foo',Version='1.0.0').
    return "Packages(Id='" + id + "'" + ",Version='" + version + "')";
  }

  public static String buildPackageVersionsRemoteQuery(final String id) {
    return "package-versions/" + id;
  }

  public static URI buildQuery(final String queryPath, final Map<String, String> query) {
    URIBuilder uriBuilder = new URIBuilder();
    uriBuilder.setPath(queryPath);
    // An empty map produces a URI with no '?' part.
    if (!query.isEmpty()) {
      List<String> paramClauses = Lists.newArrayList();
      for (Map.Entry<String, String> param: query.entrySet()) {
        // Keys and values are joined without encoding, in the map's iteration order.
        paramClauses.add(param.getKey() + "=" + param.getValue());
      }
      uriBuilder.setCustomQuery(Joiner.on('&').join(paramClauses));
    }
    try {
      return uriBuilder.build();
    }
    catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  public static String asJson(final Collection<String> collection) {
    try {
      return mapper.writeValueAsString(collection);
    }
    catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  public static List<String> deserializeListOfVersions(final InputStreamSupplier src) {
    // try-with-resources closes the stream on both success and failure.
    try (InputStream inputStream = src.get()) {
      return mapper.readValue(inputStream, new TypeReference<List<String>>(){});
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * An empty input gives 0. A null element throws NullPointerException, and int overflow wraps
   * without error.
   */
  public static int sum(final Iterable<Integer> numbers) {
    int result = 0;
    for (Integer num: numbers) {
      result += Objects.requireNonNull(num);
    }
    return result;
  }
}
