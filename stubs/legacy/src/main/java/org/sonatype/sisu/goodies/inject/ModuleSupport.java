/*
 * Stand-in for the older host's goodies library: base of a plugin's Guice modules, adding assisted-inject
 * factories.
 */
package org.sonatype.sisu.goodies.inject;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public abstract class ModuleSupport
    extends AbstractModule
{
  /**
   * Binds the factory interface to a generated factory creating the type (the factory's return type), with the
   * factory's arguments given to its @Assisted parameters.
   */
  protected <T, F> void bindFactory(final Class<T> type, final Class<F> factory) {
    install(new FactoryModuleBuilder().build(factory));
  }
}
