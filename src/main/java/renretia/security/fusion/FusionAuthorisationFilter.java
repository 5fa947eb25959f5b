/*
 * Per-request check that a signed-in, non-anonymous user still has a valid Fusion session in the
 * session store. If the session has expired, the filter posts a LogoutEvent, invalidates the HTTP
 * session and returns false. Otherwise it stamps the stored session with the current request time
 * and returns true. The security config's session-filter key can switch the check off. That key is
 * read at init and read again whenever a FigReloadedEvent arrives on the bus.
 */
package renretia.security.fusion;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.event.FigReloadedEvent;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.fusion.api.util.ApiConstants;
import renretia.model.auth.AnonymousUser;
import renretia.security.SecurityProvider;
import renretia.security.event.LogoutEvent;
import renretia.security.filter.AuthorisationFilter;

@Singleton
public class FusionAuthorisationFilter
  implements AuthorisationFilter {

  private static final Logger logger = LoggerFactory.getLogger(FusionAuthorisationFilter.class);

  private static final String SESSION_FILTER = "session-filter";

  @Inject
  private SecurityProvider securityProvider;

  @Inject
  private FusionSessionStore sessionStore;

  @Inject
  private EventBus eventBus;

  @Inject
  private Fig fig;

  /**
   * Static, so every instance shares the setting. It starts as enabled.
   */
  private static boolean sessionFilter = true;

  @Override
  public void init() {
    configure(this.fig);
  }

  /**
   * A missing config or key leaves sessionFilter at its previous value rather than resetting it to
   * true.
   */
  private static void configure(final Fig fig) {
    final Config config = fig.get(ApiConstants.SECURITY_CONFIG);
    if(config != null) {
      if(config.has(SESSION_FILTER)) {
        sessionFilter = config.value(SESSION_FILTER).as_boolean();
      }
    }
    logger.trace("Session filter enabled: {}", sessionFilter);
  }

  @Override
  public boolean filter(final HttpServletRequest request,
                        final HttpServletResponse response)
                        throws Exception {
    if (sessionFilter) {
      // Anonymous and null users pass straight through with true and no store lookup.
      if (this.securityProvider.getUser() != null && !(this.securityProvider.getUser() instanceof AnonymousUser)) {
        final String username = this.securityProvider.getUser().getId();
        logger.trace("Checking if session cookie for user {} is valid", username);
        if (!this.sessionStore.hasValidSession(username)) {
          logger.debug("The Fusion session for {} has expired. Logging user out.", username);
          this.eventBus.post(new LogoutEvent(this.securityProvider.getUser()));
          request.getSession().invalidate();
          return false;
        }
        // Reached only after hasValidSession returned true for this username; records the current
        // time in milliseconds as the session's last activity.
        this.sessionStore.get(username).setLastRequestTime(System.currentTimeMillis());
      }
    }
    return true;
  }

  @Override
  public void destroy() {}

  /**
   * Delivered by the EventBus once FusionSessionModule registers this filter; rereads the switch
   * from the reloaded Fig.
   */
  @Subscribe
  public void configurationChanged(final FigReloadedEvent event) {
    logger.debug("Fig hierarchy reloaded - resetting Fusion security provider settings");
    configure(event.getFig());
  }

}
