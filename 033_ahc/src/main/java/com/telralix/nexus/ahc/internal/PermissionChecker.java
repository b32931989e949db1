/*
 * Decides whether a repository asset may be read: the asset's format selects a variable resolver,
 * which turns the asset into a variable source that the content permission checker evaluates for
 * the "read" action.
 */
package com.telralix.nexus.ahc.internal;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapterManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetVariableResolver;
import org.sonatype.nexus.selector.VariableSource;

/**
 * Permission checker for asset access, delegating the read check to {@link ContentPermissionChecker} with help of
 * repository and asset.
 */
@Named
@Singleton
public class PermissionChecker
    extends ComponentSupport
{
  private final ContentPermissionChecker contentPermissionChecker;

  private final VariableResolverAdapterManager variableResolverAdapterManager;

  @Inject
  public PermissionChecker(final ContentPermissionChecker contentPermissionChecker,
                           final VariableResolverAdapterManager variableResolverAdapterManager)
  {
    // checkNotNull throws NullPointerException at construction, so isAccessPermitted can use both
    // collaborators without null checks.
    this.contentPermissionChecker = Preconditions.checkNotNull(contentPermissionChecker);
    this.variableResolverAdapterManager = Preconditions.checkNotNull(variableResolverAdapterManager);
  }

  public boolean isAccessPermitted(final Repository repository, final Asset asset) {
    // The adapter registered for the asset's format must be an AssetVariableResolver, or this cast
    // throws ClassCastException.
    final AssetVariableResolver resolver = (AssetVariableResolver) variableResolverAdapterManager.get(asset.format());
    final VariableSource variableSource = resolver.fromAsset(asset);

    // The check is keyed by repository name and asset format, with the asset's variables supplied
    // for selector matching.
    return contentPermissionChecker.isPermitted(repository.getName(), asset.format(), "read", variableSource);
  }
}
