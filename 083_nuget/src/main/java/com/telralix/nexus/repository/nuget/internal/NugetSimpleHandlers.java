package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.repository.nuget.v3.AssetKind;

import org.sonatype.nexus.repository.view.Handler;

/**
 * Small handlers shared by the NuGet routes.
 */
public final class NugetSimpleHandlers
{
  private NugetSimpleHandlers() {
  }

  /**
   * Tags the request with the kind of asset its route serves, read by later handlers as AssetKind.class.
   */
  public static Handler assetKindHandler(final AssetKind assetKind) {
    return context -> {
      context.getAttributes().set(AssetKind.class, assetKind);
      return context.proceed();
    };
  }
}
