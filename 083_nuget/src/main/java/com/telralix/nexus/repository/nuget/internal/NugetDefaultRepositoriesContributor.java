/*
 * Builds the three default NuGet repositories: a hosted repository, a proxy of the public NuGet v3
 * feed, and a group whose members are those two. Each definition is first written as a nested map
 * of name, recipe and attributes, then copied into a Configuration obtained from the injected
 * RepositoryManager. During that copy a "dataStoreName" entry is added to each storage map. That
 * is why every storage map is a mutable HashMap while the maps around it are immutable.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.manager.DefaultRepositoriesContributor;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetDefaultRepositoriesContributor
    implements DefaultRepositoriesContributor
{

  private static final String REPOSITORY_NAME = "repositoryName";

  private static final String RECIPE_NAME = "recipeName";

  private static final String ONLINE = "online";

  private static final String ATTRIBUTES = "attributes";

  private static final String BLOBSTORE_NAME = "blobStoreName";

  private static final String STORAGE = "storage";

  /**
   * This name also appears in the group's member list, so renaming the proxy means changing the
   * group member name with it.
   */
  private static final String DEFAULT_PROXIED_NAME = "nuget.org-proxy";

  private static final String NUGET_PROXY_RECIPE_NAME = "nuget-proxy";

  private static final String NUGET_HOSTED_RECIPE_NAME = "nuget-hosted";

  private static final String NUGET_GROUP_RECIPE_NAME = "nuget-group";


  RepositoryManager repositoryManager;

  @Autowired
  public NugetDefaultRepositoriesContributor(final @Lazy RepositoryManager repositoryManager) {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
  }

  @Override
  public List<Configuration> getRepositoryConfigurations() {
    // Fresh maps are built on every call, so the storage maps changed in getAttributes are never
    // shared between calls.
    return List.of(
        newConfiguration(getHostedConfiguration()),
        newConfiguration(getProxyV3Configuration()),
        newConfiguration(getGroupConfiguration())
    );
  }

  private static Map<String, Object> getGroupConfiguration() {
    // The group uses its recipe name as its repository name, and it lists its members by
    // repository name, matching the hosted and proxy names used below.
    return buildWithAttributes(
        NUGET_GROUP_RECIPE_NAME,
        NUGET_GROUP_RECIPE_NAME,
        Map.of("group", Map.of("memberNames", List.of(NUGET_HOSTED_RECIPE_NAME,DEFAULT_PROXIED_NAME)),
            STORAGE , new HashMap(Map.of(BLOBSTORE_NAME, "default"))));
  }

  private static Map<String, Object> getProxyV3Configuration() {
    // The "nugetVersion" value under "nugetProxy" is what NugetGroupVersionCheckFacetImpl reads to
    // decide which protocol versions a group over this proxy accepts.
    return buildWithAttributes(
        DEFAULT_PROXIED_NAME,
        NUGET_PROXY_RECIPE_NAME, Map.of(
            "httpclient", Map.of("connection", Map.of("blocked", false, "autoBlock", true)),
            "proxy", Map.of("remoteUrl", "https://api.nuget.org/v3/index.json", "contentMaxAge", 1440, "metadataMaxAge", 1440, "strictContentTypeValidation", true),
            STORAGE , new HashMap(Map.of(BLOBSTORE_NAME, "default")),
            "nugetProxy", Map.of("queryCacheItemMaxAge", 3600, "nugetVersion", "V3")));
  }

  private static Map<String, Object> getHostedConfiguration() {
    return buildWithAttributes(
        NUGET_HOSTED_RECIPE_NAME,
        NUGET_HOSTED_RECIPE_NAME, Map.of(
            STORAGE , new HashMap<>(Map.of(BLOBSTORE_NAME, "default", "writePolicy", WritePolicy.ALLOW.toString()))));
  }

  private static Map<String, Object> buildWithAttributes(String repositoryName, String recipeName, Map<String,Object> attributes) {
    return
        Map.of(
            REPOSITORY_NAME, repositoryName,
            RECIPE_NAME, recipeName,
            ONLINE, true,
            ATTRIBUTES, attributes
        );
  }

  private Configuration newConfiguration(Map<String, Object> map) {
    Configuration config = repositoryManager.newConfiguration();
    config.setRepositoryName((String) map.get(REPOSITORY_NAME));
    config.setRecipeName((String) map.get(RECIPE_NAME));
    config.setOnline(true);
    config.setAttributes(getAttributes(map));

    return config;
  }

  private Map<String, Map<String,Object>> getAttributes(Map<String, Object> map) {
    // This is an unchecked cast that relies on each builder storing a map of maps under
    // ATTRIBUTES, with a STORAGE entry in every one.
    Map<String, Map<String,Object>> attributes = (Map<String, Map<String, Object>>) map.get(ATTRIBUTES);

    Map<String,Object> storage = attributes.get(STORAGE);
    // put needs a mutable map, because a storage map made directly with Map.of would throw
    // UnsupportedOperationException here.
    storage.put("dataStoreName", "nexus");

    return attributes;
  }
}
