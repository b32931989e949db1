/*
 * Stand-in for the host's cooperation: concurrent callers with the same key share one run of the work. The first
 * caller runs it; the others wait for its result (at most the major timeout), and when none comes look with the
 * check function before running the work themselves. Disabled, every caller runs the work.
 */
package org.sonatype.nexus.common.cooperation2;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Cooperation2
{
  private final String id;

  private final boolean enabled;

  private final Duration majorTimeout;

  private final Map<String, CompletableFuture<Object>> running = new ConcurrentHashMap<>();

  Cooperation2(final String id, final boolean enabled, final Duration majorTimeout) {
    this.id = id;
    this.enabled = enabled;
    this.majorTimeout = majorTimeout;
  }

  public String getId() {
    return id;
  }

  public <T> Builder<T> on(final IOCall<T> call) {
    return new Builder<>(call);
  }

  public class Builder<T>
  {
    private final IOCall<T> call;

    private IOCheck<T> check = Optional::empty;

    Builder(final IOCall<T> call) {
      this.call = call;
    }

    public Builder<T> checkFunction(final IOCheck<T> check) {
      this.check = check;
      return this;
    }

    @SuppressWarnings("unchecked")
    public T cooperate(final String key) throws IOException {
      if (!enabled) {
        return call.call();
      }
      CompletableFuture<Object> mine = new CompletableFuture<>();
      CompletableFuture<Object> theirs = running.putIfAbsent(key, mine);
      if (theirs != null) {
        try {
          return (T) theirs.get(majorTimeout.toMillis(), TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new IOException(e);
        }
        catch (ExecutionException | TimeoutException e) {
          Optional<T> found = check.check();
          return found.isPresent() ? found.get() : call.call();
        }
      }
      try {
        T result = call.call();
        mine.complete(result);
        return result;
      }
      catch (IOException | RuntimeException e) {
        mine.completeExceptionally(e);
        throw e;
      }
      finally {
        running.remove(key, mine);
      }
    }
  }
}
