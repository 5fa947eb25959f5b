/*
 * Checks a username and password by asking the FusionSessionWorker to create a Fusion session for
 * them. On success it posts a LoginEvent on the shared EventBus and returns a FusionAuthentication
 * for the user. A failed session returns null, which Spring Security takes to mean this provider
 * did not authenticate the request. It reports support for every Authentication class.
 */
package renretia.security.fusion;

import com.google.common.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

import renretia.RenreTiaApplication;
import renretia.event.EventBusContext;
import renretia.fusion.api.session.FusionSessionWorker;
import renretia.fusion.api.session.factory.UserSessionFactory;
import renretia.model.auth.User;
import renretia.security.event.LoginEvent;

public class FusionAuthenticationProvider
  implements AuthenticationProvider {

  private static final Logger logger = LoggerFactory.getLogger(FusionAuthenticationProvider.class);

  @Override
  public Authentication authenticate(final Authentication authentication)
    throws AuthenticationException {

    final String username = authentication.getName();
    // The incoming authentication must carry credentials; a null here throws when toString is
    // called.
    final String password = authentication.getCredentials().toString();

    // Looked up from the application-wide injector on each call, which yields the worker bound in
    // FusionSessionModule.
    final FusionSessionWorker sessionWorker = RenreTiaApplication
        .getInstance()
        .getInjector()
        .getInstance(FusionSessionWorker.class);

    final boolean success = sessionWorker.createSession(username,
                                                        password,
                                                        UserSessionFactory.getInstance());

    if (!success) {
      logger.error("Failed to authenticate against Fusion.");
      return null;
    }

    logger.trace("Successfully authenticated against Fusion.");

    final EventBus eventBus = EventBusContext.getInstance();

    // EventBusContext may give null; the login still succeeds, only without the event.
    if(Objects.nonNull(eventBus)) {
      final User user = new User(username);
      // The context map holds the same User under the key "user", next to the user passed directly
      // to the event.
      final Map<String, Object> context = new HashMap<>();
      context.put("user", user);
      eventBus.post(new LoginEvent(context, user));
    } else {
      logger.warn("Unable to send login signal for {} to Fusion as EventBus could not be retrieved", username);
    }

    return new FusionAuthentication(username);

  }

  @Override
  public boolean supports(final Class<?> aClass) {
    return true;
  }

}
