/*
 * Picks the EncodingStrategy in use from all strategies bound by name, choosing by an optional
 * configured ID and falling back to the strategy bound as "default". The choice is made on the
 * first get() and kept in the strategy field, so later calls return the same instance even if the
 * map changes.
 */
package com.telralix.nexus.usertoken.plugin.encoding;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.inject.Nullable;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class EncodingStrategyProvider
    extends ComponentSupport
    implements Provider<EncodingStrategy>
{
    /**
     * Combined at the constructor into the key "${usertoken.encodingStrategyProvider.strategy}".
     */
    @NonNls
    private static final String CPREFIX = "${usertoken.encodingStrategyProvider";

    private final Map<String, EncodingStrategy> strategies;

    private final String strategyId;

    private final EncodingStrategy defaultStrategy;

    private EncodingStrategy strategy;

    @Inject
    public EncodingStrategyProvider(
            final Map<String, EncodingStrategy> strategies,
            @Nullable @Named(CPREFIX + ".strategy}") final String strategyId,
            @Named("default") final EncodingStrategy defaultStrategy)
    {
        this.strategies = checkNotNull(strategies);
        // May be null when nothing is configured, so it is not null-checked, unlike the other two.
        this.strategyId = strategyId;
        this.defaultStrategy = checkNotNull(defaultStrategy);
    }

    /**
     * Returns a strategy, when a configured strategy is not found returns the default strategy.
     */
    @Override
    public EncodingStrategy get() {
        // A null field means no strategy has been chosen yet.
        if (strategy == null) {
            if (log.isDebugEnabled()) {
                log.debug("Strategies:");
                for (Map.Entry<String, EncodingStrategy> entry : strategies.entrySet()) {
                    log.debug("  {}", entry.getKey());
                }
            }

            EncodingStrategy tmp = null;

            // The ID must match a strategy's binding name exactly, for example "9-30-Base64" for
            // the strategy bound under that ID.
            if (strategyId != null) {
                log.debug("Selecting strategy for ID: {}", strategyId);
                EncodingStrategy found = strategies.get(strategyId);
                if (found != null) {
                    tmp = found;
                }
                else {
                    // Configured strategy not found, simply log an error
                    log.error("No strategy bound for: {}", strategyId);
                }
            }

            // Covers both an unset ID and an ID with no binding. An unknown ID logs an error and
            // still falls back to the default instead of failing.
            if (tmp == null) {
                // No strategy configured or found, use the default
                log.debug("Using default strategy: {}", defaultStrategy);
                strategy = defaultStrategy;
            }
            else {
                strategy = tmp;
                log.debug("Strategy: {}", strategy);
            }
        }
        return strategy;
    }
}
