// Stand-in for the RenreTia host's FusionSessionUtils: a FusionSession from the Fusion session cookie `id`.
package renretia.fusion.api.session;

import java.util.List;

public class FusionSessionUtils {

  private static final String SESSION_COOKIE = "id";

  /** Cookies from the Fusion Sessions API: the timeout is what remains until the cookie's expiry date. */
  public static FusionSession fromCookies(final String user, final List<org.apache.http.cookie.Cookie> cookies) {
    final long now = System.currentTimeMillis();
    for (final org.apache.http.cookie.Cookie cookie : cookies) {
      if (SESSION_COOKIE.equals(cookie.getName())) {
        final long timeout = cookie.getExpiryDate() == null ? -1 : cookie.getExpiryDate().getTime() - now;
        return new FusionSession(user, timeout, now);
      }
    }
    return null;
  }

  /** Cookies of a request: the timeout is the cookie's max age. */
  public static FusionSession fromCookies(final String user, final javax.servlet.http.Cookie[] cookies) {
    if (cookies != null) {
      for (final javax.servlet.http.Cookie cookie : cookies) {
        if (SESSION_COOKIE.equals(cookie.getName())) {
          final long timeout = cookie.getMaxAge() < 0 ? -1 : cookie.getMaxAge() * 1000L;
          return new FusionSession(user, timeout, System.currentTimeMillis());
        }
      }
    }
    return null;
  }

}
