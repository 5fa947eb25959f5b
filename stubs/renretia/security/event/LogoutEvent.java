// Stand-in for the RenreTia host's LogoutEvent, posted on the event bus when a user is logged out.
package renretia.security.event;

import renretia.model.auth.User;

public class LogoutEvent {

  public final User user;

  public LogoutEvent(final User user) {
    this.user = user;
  }

}
