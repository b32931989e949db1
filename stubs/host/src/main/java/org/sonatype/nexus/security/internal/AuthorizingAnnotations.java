/*
 * Stand-in for the host's check of the Shiro annotations (@RequiresAuthentication, @RequiresUser,
 * @RequiresPermissions with its logical, @RequiresRoles, @RequiresGuest) of a method, or of its class, against the
 * current subject; Shiro's own annotation handlers do the check and throw its AuthorizationException.
 */
package org.sonatype.nexus.security.internal;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.shiro.authz.aop.AuthenticatedAnnotationHandler;
import org.apache.shiro.authz.aop.AuthorizingAnnotationHandler;
import org.apache.shiro.authz.aop.GuestAnnotationHandler;
import org.apache.shiro.authz.aop.PermissionAnnotationHandler;
import org.apache.shiro.authz.aop.RoleAnnotationHandler;
import org.apache.shiro.authz.aop.UserAnnotationHandler;
import org.springframework.core.annotation.AnnotationUtils;

public final class AuthorizingAnnotations
{
  private static final List<AuthorizingAnnotationHandler> HANDLERS = List.of(new AuthenticatedAnnotationHandler(),
      new UserAnnotationHandler(), new GuestAnnotationHandler(), new RoleAnnotationHandler(),
      new PermissionAnnotationHandler());

  private AuthorizingAnnotations() {
  }

  /**
   * Whether the method or its class carries one of the annotations.
   */
  public static boolean present(final Method method, final Class<?> type) {
    return HANDLERS.stream().anyMatch(handler -> find(method, type, handler.getAnnotationClass()) != null);
  }

  /**
   * Throws Shiro's AuthorizationException unless the current subject meets each annotation of the method (or of its
   * class, where the method carries none of that kind).
   */
  public static void check(final Method method, final Class<?> type) {
    for (AuthorizingAnnotationHandler handler : HANDLERS) {
      Annotation annotation = find(method, type, handler.getAnnotationClass());
      if (annotation != null) {
        handler.assertAuthorized(annotation);
      }
    }
  }

  private static Annotation find(final Method method, final Class<?> type, final Class<? extends Annotation> kind) {
    Annotation annotation = AnnotationUtils.findAnnotation(method, kind);
    return annotation != null ? annotation : AnnotationUtils.findAnnotation(type, kind);
  }
}
