/*
 * Per-repository facet that trims the browse-node tree of its own repository after asset or
 * component deletions and purges. Each of the four event-bus handlers wraps itself in an AspectJ
 * closure and hands it to GuardedAspect, together with its @Guarded(by = STARTED) annotation. The
 * static body then runs, drops events for other repositories and calls handleDeletion.
 * handleDeletion uses a concurrent set of repository names, so each instance runs at most one trim
 * at a time. The static join-point parts are built in class initialisation, and each annotation is
 * looked up once and cached.
 */
package com.telralix.nexus.repository.terraform.internal.facets;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.lang.annotation.Annotation;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.GuardedAspect;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.browse.BrowseFacet;
import org.sonatype.nexus.repository.content.event.asset.AssetDeletedEvent;
import org.sonatype.nexus.repository.content.event.asset.AssetPurgedEvent;
import org.sonatype.nexus.repository.content.event.component.ComponentDeletedEvent;
import org.sonatype.nexus.repository.content.event.component.ComponentPurgedEvent;
import org.sonatype.nexus.repository.content.store.ContentStoreEvent;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.sonatype.nexus.repository.FacetSupport.State.STARTED;

/**
 * Manages browse node cleanup for Terraform repositories when assets are deleted or purged.
 *
 */
@Component
@Facet.Exposed
@Scope("prototype") // Make sure each Terraform repo gets its own instance
public class TerraformBrowseNodeCleanupFacet extends FacetSupport {

  /**
   * Static so that the static handler bodies can log through it as well.
   */
  private static final Logger log = LoggerFactory.getLogger(TerraformBrowseNodeCleanupFacet.class);

  /**
   * Holds the repository name while a trim runs; handlers may run on several threads at once, so
   * the check and the insert happen as one atomic add.
   */
  private final Set<String> pendingDeletes = ConcurrentHashMap.newKeySet();

  // Join point data used to route the event handlers through the state guard aspect
  private static JoinPoint.StaticPart ajc$tjp_0;
  /**
   * Guarded annotations of the four handlers, found by reflection on first use and reused
   * afterwards; each index pairs with the static part of the same number.
   */
  private static Annotation ajc$anno$0;
  private static JoinPoint.StaticPart ajc$tjp_1;
  private static Annotation ajc$anno$1;
  private static JoinPoint.StaticPart ajc$tjp_2;
  private static Annotation ajc$anno$2;
  private static JoinPoint.StaticPart ajc$tjp_3;
  private static Annotation ajc$anno$3;

  static {
    // Sets the four static parts before any handler can pass them to Factory.makeJP.
    ajc$preClinit();
  }

  public TerraformBrowseNodeCleanupFacet() {
  }

  /**
   * Packs this, the event and a join point into an AjcClosure1 and lets GuardedAspect.around
   * decide, under the method's Guarded annotation, whether on_aroundBody0 runs.
   */
  @Subscribe
  @Guarded(by = STARTED)
  @AllowConcurrentEvents
  public void on(final AssetDeletedEvent event) {
    try {
      JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, event);
      GuardedAspect aspect = GuardedAspect.aspectOf();
      Object[] state = new Object[]{this, event, point};
      ProceedingJoinPoint proceedingPoint =
          new TerraformBrowseNodeCleanupFacet$AjcClosure1(state).linkClosureAndJoinPoint(69648);
      Annotation annotation = ajc$anno$0;
      // Only the first call pays for the reflective lookup; later calls read the cached field.
      if (annotation == null) {
        annotation = TerraformBrowseNodeCleanupFacet.class.getDeclaredMethod("on", AssetDeletedEvent.class)
            .getAnnotation(Guarded.class);
        ajc$anno$0 = annotation;
      }
      aspect.around(proceedingPoint, (Guarded) annotation);
    }
    catch (Throwable thrown) {
      // Any throwable from the aspect, checked or not, leaves this method unchanged.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Same routing as the asset-deleted handler, through AjcClosure3 to on_aroundBody2.
   */
  @Subscribe
  @Guarded(by = STARTED)
  @AllowConcurrentEvents
  public void on(final AssetPurgedEvent event) {
    try {
      JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this, event);
      GuardedAspect aspect = GuardedAspect.aspectOf();
      Object[] state = new Object[]{this, event, point};
      ProceedingJoinPoint proceedingPoint =
          new TerraformBrowseNodeCleanupFacet$AjcClosure3(state).linkClosureAndJoinPoint(69648);
      Annotation annotation = ajc$anno$1;
      if (annotation == null) {
        annotation = TerraformBrowseNodeCleanupFacet.class.getDeclaredMethod("on", AssetPurgedEvent.class)
            .getAnnotation(Guarded.class);
        ajc$anno$1 = annotation;
      }
      aspect.around(proceedingPoint, (Guarded) annotation);
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Same routing as the asset-deleted handler, through AjcClosure5 to on_aroundBody4.
   */
  @Subscribe
  @Guarded(by = STARTED)
  @AllowConcurrentEvents
  public void on(final ComponentDeletedEvent event) {
    try {
      JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, event);
      GuardedAspect aspect = GuardedAspect.aspectOf();
      Object[] state = new Object[]{this, event, point};
      ProceedingJoinPoint proceedingPoint =
          new TerraformBrowseNodeCleanupFacet$AjcClosure5(state).linkClosureAndJoinPoint(69648);
      Annotation annotation = ajc$anno$2;
      if (annotation == null) {
        annotation = TerraformBrowseNodeCleanupFacet.class.getDeclaredMethod("on", ComponentDeletedEvent.class)
            .getAnnotation(Guarded.class);
        ajc$anno$2 = annotation;
      }
      aspect.around(proceedingPoint, (Guarded) annotation);
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Same routing as the asset-deleted handler, through AjcClosure7 to on_aroundBody6.
   */
  @Subscribe
  @Guarded(by = STARTED)
  @AllowConcurrentEvents
  public void on(final ComponentPurgedEvent event) {
    try {
      JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, event);
      GuardedAspect aspect = GuardedAspect.aspectOf();
      Object[] state = new Object[]{this, event, point};
      ProceedingJoinPoint proceedingPoint =
          new TerraformBrowseNodeCleanupFacet$AjcClosure7(state).linkClosureAndJoinPoint(69648);
      Annotation annotation = ajc$anno$3;
      if (annotation == null) {
        annotation = TerraformBrowseNodeCleanupFacet.class.getDeclaredMethod("on", ComponentPurgedEvent.class)
            .getAnnotation(Guarded.class);
        ajc$anno$3 = annotation;
      }
      aspect.around(proceedingPoint, (Guarded) annotation);
    }
    catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Common handler for all deletion events.
   */
  private void handleDeletion(final ContentStoreEvent event) {

    String repoName = getRepository().getName();
    // add returns false if the name is already present, so an event that arrives while a trim is
    // still running is dropped, not queued. For example, with two concurrent purges the first
    // trims and the second returns at once.
    if (pendingDeletes.add(repoName)) {
      try {
        trimBrowseNodes();
      } finally {
        // The removal sits in finally so that a failed trim does not leave the name in the set,
        // which would skip every later trim.
        pendingDeletes.remove(repoName);
      }
    }
  }

  /**
   * Trim browse nodes so that deleted nodes are removed from the browse hierarchy UI.
   */
  private void trimBrowseNodes() {
    try {
      // A repository without a BrowseFacet gets no trim and no log line.
      getRepository().optionalFacet(BrowseFacet.class).ifPresent(browseFacet -> {
        log.info("Terraform: Trimming browse nodes for repository: {}", getRepository().getName());
        browseFacet.trimBrowseNodes();
        log.debug("Terraform: Browse nodes trimmed successfully");
      });
    } catch (Exception e) {
      // Logs and swallows the failure, so a trim error never propagates back into the event
      // handler.
      log.error("Terraform: Failed to trim browse nodes for repository: {}", getRepository().getName(), e);
    }
  }

  /**
   * Checks whether the event belongs to this facet's repository.
   */
  private boolean matchesRepository(final ContentStoreEvent event) {
    // Check if event is for our repository
    String repoName = event.getRepository()
        .map(Repository::getName)
        .orElse(null);
    // An event without a repository maps to null, which never equals a name; an event for "tf-b"
    // that reaches the facet of "tf-a" is also rejected.
    return getRepository().getName().equals(repoName);
  }

  /**
   * Body of the AssetDeletedEvent handler, reached only when GuardedAspect proceeds; it returns
   * early for other repositories.
   */
  static final void on_aroundBody0(
      final TerraformBrowseNodeCleanupFacet facet,
      final AssetDeletedEvent event,
      final JoinPoint point)
  {
    if (!facet.matchesRepository(event)) {
      return;
    }
    // The debug check skips the path lookup when debug logging is off, and the null check keeps
    // logging from failing on an event without an asset.
    if (log.isDebugEnabled() && event.getAsset() != null) {
      log.debug("Terraform: Handling AssetDeletedEvent for asset path: {}", event.getAsset().path());
    }
    facet.handleDeletion(event);
  }

  /**
   * Body of the AssetPurgedEvent handler: it filters by repository and then trims.
   */
  static final void on_aroundBody2(
      final TerraformBrowseNodeCleanupFacet facet,
      final AssetPurgedEvent event,
      final JoinPoint point)
  {
    if (!facet.matchesRepository(event)) {
      return;
    }
    log.debug("Terraform: Handling AssetPurgedEvent");
    facet.handleDeletion(event);
  }

  /**
   * Body of the ComponentDeletedEvent handler: it filters by repository and then trims.
   */
  static final void on_aroundBody4(
      final TerraformBrowseNodeCleanupFacet facet,
      final ComponentDeletedEvent event,
      final JoinPoint point)
  {
    if (!facet.matchesRepository(event)) {
      return;
    }
    log.debug("Terraform: Handling ComponentDeletedEvent");
    facet.handleDeletion(event);
  }

  /**
   * Body of the ComponentPurgedEvent handler: it filters by repository and then trims.
   */
  static final void on_aroundBody6(
      final TerraformBrowseNodeCleanupFacet facet,
      final ComponentPurgedEvent event,
      final JoinPoint point)
  {
    if (!facet.matchesRepository(event)) {
      return;
    }
    log.debug("Terraform: Handling ComponentPurgedEvent");
    facet.handleDeletion(event);
  }

  private static void ajc$preClinit() {
    // Each makeSJP below builds a method-execution static part whose signature names one on
    // overload, its event parameter and its void return; indexes 0 to 3 follow the handler order.
    Factory factory = new Factory("TerraformBrowseNodeCleanupFacet.java", TerraformBrowseNodeCleanupFacet.class);
    ajc$tjp_0 = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "on",
            "com.telralix.nexus.repository.terraform.internal.facets.TerraformBrowseNodeCleanupFacet",
            "org.sonatype.nexus.repository.content.event.asset.AssetDeletedEvent", "event", "", "void"), 58);
    ajc$tjp_1 = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "on",
            "com.telralix.nexus.repository.terraform.internal.facets.TerraformBrowseNodeCleanupFacet",
            "org.sonatype.nexus.repository.content.event.asset.AssetPurgedEvent", "event", "", "void"), 72);
    ajc$tjp_2 = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "on",
            "com.telralix.nexus.repository.terraform.internal.facets.TerraformBrowseNodeCleanupFacet",
            "org.sonatype.nexus.repository.content.event.component.ComponentDeletedEvent", "event", "", "void"), 84);
    ajc$tjp_3 = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "on",
            "com.telralix.nexus.repository.terraform.internal.facets.TerraformBrowseNodeCleanupFacet",
            "org.sonatype.nexus.repository.content.event.component.ComponentPurgedEvent", "event", "", "void"), 96);
  }

  /**
   * Rethrows any throwable unchecked.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // T is erased, so the cast checks nothing and the throwable is rethrown as it is. The
    // RuntimeException return type lets callers write throw sneakyThrow(...) without declaring
    // checked exceptions.
    throw (T) thrown;
  }
}
