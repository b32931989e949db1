/*
 * Adds a string query parameter to the API docs for every known search mapping, on the POST and
 * DELETE operations of the tag associate endpoint. The parameter list is computed once, in the
 * constructor, from whatever SearchMappingsService returns at that moment.
 */
package com.telralix.nexus.tags.search;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import io.swagger.models.HttpMethod;
import io.swagger.models.parameters.QueryParameter;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.sonatype.nexus.repository.rest.SearchMapping;
import org.sonatype.nexus.repository.rest.SearchMappingsService;
import org.sonatype.nexus.swagger.ParameterContributor;
import org.springframework.stereotype.Component;

@ConditionalOnEdition(pro = true, cloud = true)
@Component
@Singleton
public class TagsSearchParameterContributor
    extends ParameterContributor<QueryParameter>
{
  private static final Collection<HttpMethod> HTTP_METHODS = ImmutableSet.of(HttpMethod.POST, HttpMethod.DELETE);

  /**
   * {tagName} is a path template placeholder, not a literal path segment.
   */
  private static final List<String> PATHS = ImmutableList.of("/v1/tags/associate/{tagName}");

  @Inject
  public TagsSearchParameterContributor(final SearchMappingsService searchMappings) {
    super(HTTP_METHODS, PATHS, transformMappings(searchMappings.getAllMappings()));
  }

  private static Collection<QueryParameter> transformMappings(final Iterable<SearchMapping> searchMappings) {
    // Each mapping becomes one parameter named by its alias. For example, the tags mapping yields
    // a string parameter "tag" described as "Component tag".
    return StreamSupport.stream(searchMappings.spliterator(), false)
        .map(m -> new QueryParameter().name(m.getAlias()).type("string").description(m.getDescription()))
        .collect(Collectors.toList());
  }
}
