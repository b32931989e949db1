/*
 * Guice bindings for the plugin: the crypto helper implementation, the token encoding strategy and
 * the H2-backed token store. It also installs configuration properties scoped under the feature
 * id.
 */
package com.telralix.nexus.usertoken.plugin.internal;

import com.google.inject.name.Names;
import com.telralix.nexus.pluginkit.support.sisu.ConfigurationPropertiesModule;
import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.encoding.EncodingStrategyProvider;
import com.telralix.nexus.usertoken.plugin.encoding._6_33_Base64EncodingStrategy;
import com.telralix.nexus.usertoken.plugin.store.UserTokenStore;
import com.telralix.nexus.usertoken.plugin.store.db.H2UserTokenStore;

import javax.inject.Named;

import org.sonatype.sisu.goodies.crypto.CryptoHelper;
import org.sonatype.sisu.goodies.crypto.internal.CryptoHelperImpl;
import org.sonatype.sisu.goodies.inject.ModuleSupport;

/**
 * Guice {@link Module}.
 *
 */
@Named
public class UserTokenModule
    extends ModuleSupport
{
  @Override
  protected void configure() {
    bind(CryptoHelper.class).to(CryptoHelperImpl.class);

    // An unqualified EncodingStrategy comes from the provider, while the @Named("default") binding
    // points at _6_33_Base64EncodingStrategy. These are separate keys, so both bindings coexist.
    bind(EncodingStrategy.class).toProvider(EncodingStrategyProvider.class);
    bind(EncodingStrategy.class).annotatedWith(Names.named("default")).to(_6_33_Base64EncodingStrategy.class);

    bind(UserTokenStore.class).to(H2UserTokenStore.class);

    // config
    install(new ConfigurationPropertiesModule(UserTokenFeature.ID));
  }
}
