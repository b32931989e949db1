/*
 * Decides whether an asset should be audited: it needs a blob carrying a SHA1 checksum and a path
 * that matches none of the ignore patterns configured for its format. Patterns arrive through
 * FirewallIgnorePatternsEvent, are compiled once per event, and are swapped in as a whole map, so
 * test() only reads the current map. Until the first event arrives the map is empty and no path is
 * ignored.
 */
package com.telralix.nexus.clm.internal.datastore;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.clm.internal.FirewallIgnorePatternsEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Checks if an asset is available to audit. The general "filter" for
 * deciding which assets should be audited is this predicate.
 */
@Component
@Scope(value = SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class IsAssetAuditable
    implements EventAware
{
  /**
   * Volatile and replaced rather than mutated, so concurrent readers see either the old or the new
   * complete map.
   */
  private volatile Map<String, List<Pattern>> regexpsByFormat = ImmutableMap.of();

  @Subscribe
  @AllowConcurrentEvents
  public void onFirewallIgnorePatternsChanged(final FirewallIgnorePatternsEvent event) {
    // If any pattern fails to compile, Pattern.compile throws before this assignment and the
    // previous patterns stay active.
    regexpsByFormat = compileRegexps(event.getRegexpsByFormat());
  }

  public boolean test(final String format, final Asset asset) {
    if (
      asset != null &&
      sha1sum(asset).isPresent() &&
      pathNotIgnored(format, asset.path())
      ) {
      return true;
    }
    return false;
  }

  public Predicate<Asset> predicate(final String format) {
    return asset -> test(format, asset);
  }

  /**
   * Empty when the asset has no blob or its checksum map has no SHA1 entry, since map() turns a
   * null lookup into an empty Optional.
   */
  private Optional<String> sha1sum(final Asset asset) {
    return asset.blob()
        .map(AssetBlob::checksums)
        .map(checksums -> checksums.get(HashAlgorithm.SHA1.name()));
  }

  private boolean pathNotIgnored(final String format, final String path) {
    List<Pattern> regexps;
    if (format.equals("huggingface")) {
      regexps = regexpsByFormat.get("hf-model");  // Hugging Face assets use the model format's patterns
    }
    else {
      regexps = regexpsByFormat.get(format);
    }
    if (regexps != null) {
      // matches() needs the whole path to match, not a substring: a pattern .*\.jar ignores
      // lib/a.jar, while a\.jar on its own would not.
      return regexps.stream().noneMatch(regexp -> regexp.matcher(path).matches());
    }
    return true;
  }

  private Map<String, List<Pattern>> compileRegexps(Map<String, List<String>> regexpsByFormat) {
    Map<String, List<Pattern>> compiledMap = new HashMap<>();
    for (Map.Entry<String, List<String>> entry : regexpsByFormat.entrySet()) {
      String format = entry.getKey();
      List<String> regexps = entry.getValue();
      if (regexps != null && !regexps.isEmpty()) {
        compiledMap.put(format,
            regexps.stream().map(Pattern::compile).collect(Collectors.toList()));
      }
    }
    return compiledMap;
  }
}
