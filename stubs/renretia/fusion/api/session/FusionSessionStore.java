// Stand-in for the RenreTia host's FusionSessionStore: the Fusion sessions by user name.
package renretia.fusion.api.session;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class FusionSessionStore {

  private final Map<String, FusionSession> sessions = new ConcurrentHashMap<>();

  public FusionSession get(final String user) {
    return this.sessions.get(user);
  }

  public void set(final String user, final FusionSession session) {
    this.sessions.put(user, session);
  }

  public boolean hasValidSession(final String user) {
    final FusionSession session = get(user);
    return session != null && session.isValid();
  }

}
