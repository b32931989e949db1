/*
 * Stand-in for the host's fluent content API: a stored component.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.Collection;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Component;

public interface FluentComponent
    extends Component
{
  /**
   * The component's assets.
   */
  Collection<FluentAsset> assets();

  /**
   * The repository the component is stored in.
   */
  Repository repository();

  /**
   * Deletes the component (its assets must be gone); whether it was there.
   */
  boolean delete();

  /**
   * Sets the attribute of the key and stores the component's attributes.
   */
  FluentComponent withAttribute(String key, Object value);

  /**
   * A builder of the asset of the path, of this component.
   */
  default FluentAssetBuilder asset(final String path) {
    return repository().facet(org.sonatype.nexus.repository.content.facet.ContentFacet.class).assets().path(path)
        .component(this);
  }
}
