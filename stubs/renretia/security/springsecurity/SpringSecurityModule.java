// Stand-in for the RenreTia host's SpringSecurityModule: the Guice module that security plug-ins extend.
package renretia.security.springsecurity;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;

import renretia.event.EventBusContext;
import renretia.fig.Fig;
import renretia.util.FigUtils;

public abstract class SpringSecurityModule extends AbstractModule {

  protected EventBus eventBus = EventBusContext.getInstance();

  @Override
  protected void configure() {
    bind(Fig.class).toInstance(Fig.getInstance(FigUtils.getApplicationLoader()));
  }

  public void afterInjectorInitialised(final Injector injector) {}

}
