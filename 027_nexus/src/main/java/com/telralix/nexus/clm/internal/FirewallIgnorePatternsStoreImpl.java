/*
 * Persists the per-format ignore patterns as one database record and announces each change. load
 * reads the record inside a transaction and falls back to a built-in maven2 list when no record
 * exists. save wraps the map, writes it through doSave in its own transaction, then posts a local
 * FirewallIgnorePatternsEvent carrying the same map.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Map;

import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Qualifier("mybatis")
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class FirewallIgnorePatternsStoreImpl
    extends ConfigStoreSupport<FirewallIgnorePatternsDAO>
    implements FirewallIgnorePatternsStore
{
  /**
   * Read only by load when nothing is stored; it covers maven2 checksum, signature, POM and
   * metadata paths.
   */
  private static final Map<String, List<String>> DEFAULT_PATTERNS = ImmutableMap.of(
      "maven2",
      ImmutableList.of(
          ".*\\.sha1",
          ".*\\.md5",
          ".*\\.asc",
          ".*\\.pom",
          ".*maven-metadata\\.xml",
          ".*archetype-catalog\\.xml"));

  private final EventManager eventManager;

  @Autowired
  public FirewallIgnorePatternsStoreImpl(final DataSessionSupplier sessionSupplier, final EventManager eventManager) {
    super(sessionSupplier);
    this.eventManager = checkNotNull(eventManager);
  }

  @Override
  @Transactional
  public Map<String, List<String>> load() {
    // A stored record holding an empty map is returned as is; the defaults apply only when the
    // record is absent.
    return dao().get()
        .map(FirewallIgnorePatternsData::getRegexpsByFormat)
        .orElse(DEFAULT_PATTERNS);
  }

  @Override
  public void save(final Map<String, List<String>> regexpsByFormat) {
    final FirewallIgnorePatternsData ignorePatterns = new FirewallIgnorePatternsData();
    ignorePatterns.setRegexpsByFormat(regexpsByFormat);
    // The event is posted after the write returns, so listeners that reload see the new record; if
    // the write throws, no event is posted.
    doSave(ignorePatterns);
    postEvent(ignorePatterns);
  }

  @Transactional
  protected void doSave(final FirewallIgnorePatternsData ignorePatterns) {
    dao().set(ignorePatterns);
  }

  private void postEvent(final FirewallIgnorePatterns ignorePatterns) {
    // The anonymous event reads the map from the wrapper each time, returning the same map
    // instance that was saved.
    eventManager.post(new FirewallIgnorePatternsEvent()
    {
      @Override
      public boolean isLocal() {
        return true;
      }

      @Override
      public Map<String, List<String>> getRegexpsByFormat() {
        return ignorePatterns.getRegexpsByFormat();
      }
    });
  }
}
