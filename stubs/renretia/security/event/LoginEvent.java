// Stand-in for the RenreTia host's LoginEvent, posted on the event bus when a user logs in.
package renretia.security.event;

import java.util.Map;

import renretia.model.auth.User;

public class LoginEvent {

  public final User user;

  public LoginEvent(final Map<String, Object> context, final User user) {
    this.user = user;
  }

}
