/*
 * Wraps the scan DAO in transactions, so each read, save and delete of a component's scan runs
 * through the session the supplier gives. Every key part is checked for null before the DAO is
 * reached. Saving tries an update first and creates a row only when nothing was updated, so one
 * call both inserts and replaces.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;

import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The MyBatis store of how the components of repositories are scanned as applications, one per component
 * (repository, namespace, name) of a repository.
 */
@Named
@Singleton
public class ComponentApplicationScanStore
    extends ConfigStoreSupport<ComponentApplicationScanDAO>
{
  /**
   * The base store keeps the session supplier that dao() draws on.
   */
  @Inject
  public ComponentApplicationScanStore(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Transactional
  public List<ComponentApplicationScan> browse(final EntityId repositoryId) {
    // A null repository id fails here with a NullPointerException, before any query runs.
    return dao().browse(checkNotNull(repositoryId));
  }

  @Transactional
  public Optional<ComponentApplicationScan> find(final EntityId repositoryId, final String namespace, final String name) {
    return dao().find(checkNotNull(repositoryId), checkNotNull(namespace), checkNotNull(name));
  }

  /**
   * Saves the scan of the component, replacing the one saved for it.
   */
  @Transactional
  public void save(final ComponentApplicationScanData data) {
    checkNotNull(data.getRepositoryId());
    checkNotNull(data.getNamespace());
    checkNotNull(data.getName());
    // An update count of zero means no scan is saved for this repository, namespace and name, so
    // the row is created instead; both steps run in the one transaction of this method.
    if (dao().update(data) == 0) {
      dao().create(data);
    }
  }

  @Transactional
  public void delete(final EntityId repositoryId, final String namespace, final String name) {
    dao().delete(checkNotNull(repositoryId), checkNotNull(namespace), checkNotNull(name));
  }
}
