package com.telralix.nexus.repository.nuget.internal.exception;

import com.telralix.nexus.repository.nuget.v3.NugetServiceType;

/**
 * Thrown when a service type is not found in the NuGet V3 service index.
 */
public class InvalidServiceIndexException
    extends Exception
{
  private static final long serialVersionUID = 2873254444731646217L;

  public InvalidServiceIndexException(final NugetServiceType serviceType) {
    // The message names the missing type through getType(). A null serviceType throws
    // NullPointerException here.
    super("Service type not found: " + serviceType.getType());
  }
}
