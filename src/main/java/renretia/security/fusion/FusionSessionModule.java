/*
 * Guice module that adds Fusion session handling on top of the Spring Security setup. It binds the
 * EventBus and makes the FusionAuthenticator singleton the FusionSessionWorker. It also adds
 * FusionAuthorisationFilter to the set of AuthorisationFilters. After the injector is built, it
 * registers that filter and the worker on the EventBus so they receive events such as config
 * reloads.
 */
package renretia.security.fusion;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fusion.api.session.FusionSessionWorker;
import renretia.security.filter.AuthorisationFilter;
import renretia.security.springsecurity.SpringSecurityModule;

public class FusionSessionModule extends SpringSecurityModule {

  private static final Logger logger = LoggerFactory.getLogger(FusionSessionModule.class);

  @Override
  protected void configure() {
    super.configure();
    // The bus comes from the superclass; binding it gives FusionAuthorisationFilter's injected
    // EventBus the same bus used for registration below.
    bind(EventBus.class).toInstance(this.eventBus);
    bind(FusionSessionWorker.class).toInstance(FusionAuthenticator.getInstance());
    final Multibinder<AuthorisationFilter> authorisationBinder
      = Multibinder.newSetBinder(binder(), AuthorisationFilter.class);
    authorisationBinder.addBinding().to(FusionAuthorisationFilter.class);
    logger.info("Fusion Session Module loaded!");
  }

  @Override
  public void afterInjectorInitialised(final Injector injector) {
    final EventBus eventBus = injector.getInstance(EventBus.class);
    // Registration is skipped if the injector yields no EventBus, in which case config reloads
    // never reach the filter.
    if (eventBus != null) {
      eventBus.register(injector.getInstance(FusionAuthorisationFilter.class));
      eventBus.register(injector.getInstance(FusionSessionWorker.class));
    }
  }

}
