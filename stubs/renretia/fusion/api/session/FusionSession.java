// Stand-in for the RenreTia host's FusionSession: a user's Fusion session, valid while it is not idle longer than its timeout.
package renretia.fusion.api.session;

public class FusionSession {

  private final String user;

  private final long timeout;

  private long lastRequestTime;

  /** A timeout below 0 means that the session does not time out. */
  public FusionSession(final String user, final long timeout, final long lastRequestTime) {
    this.user = user;
    this.timeout = timeout;
    this.lastRequestTime = lastRequestTime;
  }

  public String getUser() {
    return this.user;
  }

  public void setLastRequestTime(final long lastRequestTime) {
    this.lastRequestTime = lastRequestTime;
  }

  boolean isValid() {
    return this.timeout < 0 || System.currentTimeMillis() - this.lastRequestTime < this.timeout;
  }

}
