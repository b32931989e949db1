/*
 * Stand-in for the host's repository moves: while no plugin provides the store of repository moves, no repository
 * is being moved.
 */
package org.sonatype.nexus.repository.move;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NoRepositoryMoveConfiguration
{
  @Bean
  @ConditionalOnMissingBean(ChangeRepositoryBlobStoreStore.class)
  public ChangeRepositoryBlobStoreStore noRepositoryMoves() {
    return new ChangeRepositoryBlobStoreStore()
    {
      @Override
      public List<ChangeRepositoryBlobStoreConfiguration> list() {
        return List.of();
      }

      @Override
      public ChangeRepositoryBlobStoreConfiguration findByRepositoryName(final String repositoryName) {
        return null;
      }

      @Override
      public List<ChangeRepositoryBlobStoreConfiguration> findByBlobStoreName(final String blobStoreName) {
        return List.of();
      }
    };
  }
}
