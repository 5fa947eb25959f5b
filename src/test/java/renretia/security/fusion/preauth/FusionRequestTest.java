/*
 * Checks how FusionPreAuthenticationFilter picks a principal and how FusionAuthorisationFilter
 * accepts or refuses a request by the user's Fusion session, with both working on the
 * FusionSessionStore shared through the injector. start() creates an empty temporary settings
 * folder, builds the application and records each LogoutEvent. The check helper plants a
 * two-second session for a user, backdates its last request and sets a FusionAuthentication before
 * running the filter. clearContext runs after each test so no Authentication carries over. Files
 * written to the folder stay for later tests, which is why the test that turns session-filter off
 * turns it back on in a finally block.
 */
package renretia.security.fusion.preauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.Subscribe;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.SignatureException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import renretia.RenreTiaApplication;
import renretia.conf.event.FigReloadedEvent;
import renretia.event.EventBusContext;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.fusion.api.session.FusionSessionUtils;
import renretia.security.event.LogoutEvent;
import renretia.security.fusion.FusionAuthentication;
import renretia.security.fusion.FusionAuthorisationFilter;
import renretia.security.fusion.FusionSessionModule;

public class FusionRequestTest {

  /**
   * Filled on the posting thread by Guava's EventBus, so the last element is the event of the call
   * just made.
   */
  private static final List<LogoutEvent> logouts = new ArrayList<>();

  private static File conf;

  private static FusionSessionStore store;

  private static FusionAuthorisationFilter sessionCheck;

  @BeforeClass
  public static void start() throws Exception {
    conf = Files.createTempDirectory("conf").toFile();
    System.setProperty("renretia.conf", conf.getPath());
    final RenreTiaApplication application = new RenreTiaApplication(new FusionSessionModule());
    store = application.getInjector().getInstance(FusionSessionStore.class);
    sessionCheck = application.getInjector().getInstance(FusionAuthorisationFilter.class);
    EventBusContext.getInstance().register(new Object() {
      @Subscribe
      public void loggedOut(final LogoutEvent event) {
        logouts.add(event);
      }
    });
  }

  @After
  public void clearContext() {
    // SecurityContextHolder keeps the context per thread by default, and the tests share one
    // thread, so an Authentication set by one test would otherwise reach the next.
    SecurityContextHolder.clearContext();
  }

  private static Object principal(final MockHttpServletRequest request) {
    return new FusionPreAuthenticationFilter().getPreAuthenticatedPrincipal(request);
  }

  @Test
  public void headerWithSessionCookieIsPreAuthenticated() {
    final MockHttpServletRequest request = new MockHttpServletRequest();
    request.addHeader("fusion-user-name", "bob");
    // A servlet Cookie has max age -1 unless set, so a session built from it with
    // FusionSessionUtils does not time out.
    request.setCookies(new Cookie("id", "abc"));
    assertEquals("bob", principal(request));
    // Shows that pre-authenticating from the header and cookie also stores bob's session.
    assertTrue(store.hasValidSession("bob"));
  }

  private static String bearer(final String key, final String subject) {
    // Hmac key bytes come from Decoders.BASE64; jjwt picks the HS algorithm from the key length,
    // and the subject becomes the expected principal.
    return "Bearer " + Jwts.builder().setSubject(subject).signWith(Keys.hmacShaKeyFor(Decoders.BASE64.decode(key))).compact();
  }

  @Test
  public void bearerTokenIsPreAuthenticatedAsItsSubjectOnlyWhenSignedWithTheKey() throws Exception {
    final String key = "ZnVzaW9uLXNpZ25zLWl0cy10b2tlbnMtd2l0aC10aGlzLWtleQ==";
    // start() does not create the security folder, so it is made here; mkdir just returns false if
    // it already exists.
    new File(conf, "security").mkdir();
    Files.writeString(new File(conf, "security/fusion.conf").toPath(), "jwt-signing-key: " + key + "\n");
    final MockHttpServletRequest request = new MockHttpServletRequest();
    request.addHeader("Authorization", bearer(key, "carol"));
    assertEquals("carol", principal(request));
    final MockHttpServletRequest forged = new MockHttpServletRequest();
    forged.addHeader("Authorization", bearer("c2VsZi1tYWRlLWtleS1vZi1hLWNsaWVudC1mb3ItYWRtaW4=", "admin"));
    // A token signed with any other key is expected to make principal throw SignatureException
    // rather than return null.
    assertThrows(SignatureException.class, () -> principal(forged));
  }

  @Test
  public void withoutFusionSessionOnlyAFusionAuthenticationCounts() {
    final MockHttpServletRequest headerWithoutCookie = new MockHttpServletRequest();
    headerWithoutCookie.addHeader("fusion-user-name", "bob");
    assertNull(principal(headerWithoutCookie));
    SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("eve", null));
    assertNull(principal(new MockHttpServletRequest()));
    SecurityContextHolder.getContext().setAuthentication(new FusionAuthentication("alice"));
    assertEquals("alice", principal(new MockHttpServletRequest()));
  }

  /** Checks a request of a user whose two-second Fusion session has been idle for idleMillis. */
  private static boolean check(final String user, final long idleMillis, final MockHttpServletRequest request)
    throws Exception {
    final Cookie cookie = new Cookie("id", "abc");
    // Max age 2 becomes a timeout of 2 * 1000 = 2000 ms in fromCookies.
    cookie.setMaxAge(2);
    store.set(user, FusionSessionUtils.fromCookies(user, new Cookie[] {cookie}));
    // The store hands back the same object it was given, so backdating it here sets the idle time:
    // now - 1900 leaves 100 ms before expiry, now - 3000 is 1000 ms past it.
    store.get(user).setLastRequestTime(System.currentTimeMillis() - idleMillis);
    SecurityContextHolder.getContext().setAuthentication(new FusionAuthentication(user));
    return sessionCheck.filter(request, new MockHttpServletResponse());
  }

  @Test
  public void validSessionPassesAndIsRefreshed() throws Exception {
    assertTrue(check("alice", 1900, new MockHttpServletRequest()));
    // Idle 1900 ms plus 300 ms of sleep is 2200 ms, beyond the 2000 ms timeout, so the session is
    // still valid only if the filter reset its last request time.
    Thread.sleep(300);
    assertTrue(store.hasValidSession("alice"));
  }

  @Test
  public void expiredSessionIsRefusedAndLoggedOut() throws Exception {
    final MockHttpServletRequest request = new MockHttpServletRequest();
    final MockHttpSession session = new MockHttpSession();
    request.setSession(session);
    // Idle 3000 ms exceeds the 2000 ms timeout, so the filter must refuse, post a LogoutEvent for
    // frank and invalidate the HTTP session.
    assertFalse(check("frank", 3000, request));
    assertEquals("frank", logouts.get(logouts.size() - 1).user.getId());
    assertTrue(session.isInvalid());
  }

  @Test
  public void anonymousUserPasses() throws Exception {
    // No Authentication is set, because clearContext ran after the previous test.
    assertTrue(sessionCheck.filter(new MockHttpServletRequest(), new MockHttpServletResponse()));
  }

  private static void sessionFilter(final boolean enabled) throws Exception {
    // Writes security.conf in the folder root, not security/fusion.conf, and posts
    // FigReloadedEvent so the filter sees session-filter.
    Files.writeString(new File(conf, "security.conf").toPath(), "session-filter: " + enabled + "\n");
    EventBusContext.getInstance().post(new FigReloadedEvent(Fig.getInstance(conf)));
  }

  @Test
  public void expiredSessionPassesWithoutSessionFilter() throws Exception {
    sessionFilter(false);
    try {
      assertTrue(check("gina", 3000, new MockHttpServletRequest()));
    } finally {
      // Restored in finally so that a failed assert does not leave the session check off for later
      // tests.
      sessionFilter(true);
    }
  }

}
