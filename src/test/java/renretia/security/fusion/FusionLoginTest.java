/*
 * Checks login through FusionAuthenticationProvider against two Fusion Sessions API servers
 * started in this JVM: realm lab with three users and realm native with only alice. start() points
 * renretia.conf at a new temporary folder, builds the application to reach the shared
 * FusionSessionStore, and records each LoginEvent from the event bus. Each test first calls
 * configure to write the settings it relies on, because all tests share these static fields and
 * the settings folder, and their order is not fixed.
 */
package renretia.security.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.Subscribe;

import fusion.SessionsApiServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

import renretia.RenreTiaApplication;
import renretia.conf.event.FigReloadedEvent;
import renretia.event.EventBusContext;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.security.event.LoginEvent;

public class FusionLoginTest {

  /**
   * Guava's EventBus calls subscribers on the posting thread, so an event posted during a login is
   * already here when login returns, and tests read the last element.
   */
  private static final List<LoginEvent> logins = new ArrayList<>();

  private static File conf;

  private static String lab;

  private static String nativeRealm;

  private static FusionSessionStore store;

  @BeforeClass
  public static void start() throws Exception {
    // Each user argument is split at its first colon, so dave's password keeps its quote and
    // backslash for passwordWithQuoteAndBackslashLogsIn.
    lab = startFusion("lab", "alice:secret", "bob:builder", "dave:q\"u\\ote");
    nativeRealm = startFusion("native", "alice:secret");
    conf = Files.createTempDirectory("conf").toFile();
    new File(conf, "security").mkdir();
    // Set before the application is built, because the security module reads the settings folder
    // from this property.
    System.setProperty("renretia.conf", conf.getPath());
    store = new RenreTiaApplication(new FusionSessionModule()).getInjector().getInstance(FusionSessionStore.class);
    EventBusContext.getInstance().register(new Object() {
      @Subscribe
      public void loggedIn(final LoginEvent event) {
        logins.add(event);
      }
    });
  }

  private static String startFusion(final String realm, final String... users) throws Exception {
    final int port;
    // Binding port 0 makes the OS pick a free port, which is released again for the server.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Arguments are port, realm and idle seconds (60), then the user:password pairs.
    final List<String> args = new ArrayList<>(List.of(String.valueOf(port), realm, "60"));
    args.addAll(List.of(users));
    SessionsApiServer.main(args.toArray(new String[0]));
    return "http://localhost:" + port;
  }

  /** Rewrites security/fusion.conf and posts a FigReloadedEvent, as the host does. */
  private static void configure(final String settings) throws Exception {
    Files.writeString(new File(conf, "security/fusion.conf").toPath(), settings);
    EventBusContext.getInstance().post(new FigReloadedEvent(Fig.getInstance(conf)));
  }

  /**
   * A new provider for each call, so each login reads the settings last posted by configure.
   */
  private static Authentication login(final String username, final String password) {
    return new FusionAuthenticationProvider().authenticate(new UsernamePasswordAuthenticationToken(username, password));
  }

  @Test
  public void goodLoginPostsLoginEventAndStoresValidSession() throws Exception {
    configure("session-host: " + lab + "\nrealm-name: lab\n");
    final Authentication authentication = login("alice", "secret");
    assertTrue(authentication instanceof FusionAuthentication);
    assertEquals("alice", authentication.getName());
    assertEquals("alice", logins.get(logins.size() - 1).user.getId());
    assertTrue(store.hasValidSession("alice"));
  }

  @Test
  public void wrongPasswordIsRefusedAndStoresNothing() throws Exception {
    configure("session-host: " + lab + "\nrealm-name: lab\n");
    // A refused login is expected to return null, not to throw.
    assertNull(login("bob", "wrong"));
    assertNull(store.get("bob"));
  }

  @Test
  public void passwordWithQuoteAndBackslashLogsIn() throws Exception {
    configure("session-host: " + lab + "\nrealm-name: lab\n");
    assertNotNull(login("dave", "q\"u\\ote"));
  }

  @Test
  public void addressFollowsTheReloadedSettings() throws Exception {
    // Without realm-name the realm is expected to be native, so the native server accepts alice
    // while the lab server refuses that realm and the login gives null; host and realm are then
    // tried as alternative keys.
    configure("session-host: " + nativeRealm + "\n");
    assertNotNull("no realm-name: realm native", login("alice", "secret"));
    configure("session-host: " + lab + "\n");
    assertNull("no realm-name: realm native", login("alice", "secret"));
    configure("host: " + lab + "\nrealm: lab\n");
    assertNotNull("parameters host and realm", login("alice", "secret"));
    configure("host: " + nativeRealm + "\n");
    assertNotNull("parameter host, realm native", login("alice", "secret"));
  }

}
