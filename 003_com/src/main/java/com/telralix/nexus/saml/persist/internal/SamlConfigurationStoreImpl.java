/*
 * Persists the one SAML configuration through SamlConfigurationDAO inside transactions, and queues
 * a SamlConfigurationChangedEvent on each write. Create and update convert the entity to a DTO,
 * register the event with postCommitEvent, then set the single stored record. Delete registers an
 * event without a DTO and clears the record. The static aroundBody methods hold the same bodies,
 * with the store passed explicitly, for the closure classes to run.
 */
package com.telralix.nexus.saml.persist.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.saml.events.SamlConfigurationChangedEvent;
import com.telralix.nexus.saml.events.SamlConfigurationDTO;
import com.telralix.nexus.saml.persist.entity.SamlConfiguration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import javax.annotation.Nullable;

import org.aspectj.lang.JoinPoint;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("mybatis")
@Singleton
@ConditionalOnEdition(pro = true)
public class SamlConfigurationStoreImpl
    extends ConfigStoreSupport<SamlConfigurationDAO>
    implements SamlConfigurationStore
{
  @Inject
  public SamlConfigurationStoreImpl(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Transactional
  @Nullable
  @Override
  public SamlConfiguration load() {
    // The DAO returns an Optional, which is turned into null when nothing is stored, as the
    // interface allows.
    return dao().get().orElse(null);
  }

  @Transactional
  @Override
  public void create(final SamlConfiguration samlConfiguration) {
    // The DTO and event are built before the write, so if conversion throws, nothing is written
    // and no event is queued.
    SamlConfigurationDTO samlConfigurationDTO = SamlConfigurationDTO.convert(samlConfiguration);
    SamlConfigurationChangedEvent event = new SamlConfigurationChangedEvent(samlConfigurationDTO);
    postCommitEvent(() -> event);
    // The cast requires the concrete SamlConfigurationData that newEntity returns. Any other
    // SamlConfiguration implementation throws ClassCastException here.
    dao().set((SamlConfigurationData) samlConfiguration);
  }

  @Transactional
  @Override
  public void update(final SamlConfiguration samlConfiguration) {
    SamlConfigurationDTO samlConfigurationDTO = SamlConfigurationDTO.convert(samlConfiguration);
    SamlConfigurationChangedEvent event = new SamlConfigurationChangedEvent(samlConfigurationDTO);
    postCommitEvent(() -> event);
    // Update and create do the same thing: set replaces the single record, so there is no separate
    // insert or update path.
    dao().set((SamlConfigurationData) samlConfiguration);
  }

  @Transactional
  @Override
  public void delete(final String id) {
    // The event carries no DTO, which marks a removal. The id parameter is unused because only one
    // configuration exists.
    SamlConfigurationChangedEvent event = new SamlConfigurationChangedEvent();
    postCommitEvent(() -> event);
    dao().clear();
  }

  @Override
  public SamlConfiguration newEntity() {
    // This returns the concrete type that create and update cast to, so entities should come from
    // here.
    return new SamlConfigurationData();
  }

  // Method bodies run by the transaction closures.

  static final SamlConfiguration load_aroundBody0(final SamlConfigurationStoreImpl store, final JoinPoint point) {
    // The JoinPoint parameter is unused. The result matches load.
    return store.dao().get().orElse(null);
  }

  static final void create_aroundBody2(
      final SamlConfigurationStoreImpl store,
      final SamlConfiguration samlConfiguration,
      final JoinPoint point)
  {
    SamlConfigurationDTO samlConfigurationDTO = SamlConfigurationDTO.convert(samlConfiguration);
    SamlConfigurationChangedEvent event = new SamlConfigurationChangedEvent(samlConfigurationDTO);
    store.postCommitEvent(() -> event);
    // This matches create: the event is registered before the DAO write, through the passed-in
    // store.
    store.dao().set((SamlConfigurationData) samlConfiguration);
  }

  static final void update_aroundBody4(
      final SamlConfigurationStoreImpl store,
      final SamlConfiguration samlConfiguration,
      final JoinPoint point)
  {
    SamlConfigurationDTO samlConfigurationDTO = SamlConfigurationDTO.convert(samlConfiguration);
    SamlConfigurationChangedEvent event = new SamlConfigurationChangedEvent(samlConfigurationDTO);
    store.postCommitEvent(() -> event);
    // This matches update and has the same cast requirement.
    store.dao().set((SamlConfigurationData) samlConfiguration);
  }

  static final void delete_aroundBody6(final SamlConfigurationStoreImpl store, final String id, final JoinPoint point) {
    SamlConfigurationChangedEvent event = new SamlConfigurationChangedEvent();
    store.postCommitEvent(() -> event);
    // The id is ignored here too, and clear removes the whole configuration.
    store.dao().clear();
  }
}
