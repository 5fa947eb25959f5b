// Stand-in for the RenreTia host's SecurityProvider: the user of Spring's current Authentication.
package renretia.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import renretia.model.auth.AnonymousUser;
import renretia.model.auth.User;

public class SecurityProvider {

  public User getUser() {
    final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    return authentication == null ? new AnonymousUser() : new User(authentication.getName());
  }

}
