/*
 * Stand-in for the host's goodies library: a message bundle whose methods answer their default
 * message, formatted with the call's arguments.
 */
package org.sonatype.goodies.i18n;

import java.lang.reflect.Proxy;

public final class I18N
{
  private I18N() {
  }

  @SuppressWarnings("unchecked")
  public static <T extends MessageBundle> T create(final Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return method.invoke(type, args);
      }
      MessageBundle.DefaultMessage message = method.getAnnotation(MessageBundle.DefaultMessage.class);
      String text = message != null ? message.value() : method.getName();
      return args == null ? text : String.format(text, args);
    });
  }
}
