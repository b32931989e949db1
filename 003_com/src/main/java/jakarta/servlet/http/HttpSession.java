/*
 * Adds no members, so any implementation is also a javax HttpSession.
 */
package jakarta.servlet.http;

@Deprecated
public interface HttpSession extends javax.servlet.http.HttpSession {
}
