// Stand-in for the RenreTia host: creates the injector from a security module and, in main, serves requests with Jetty.
package renretia;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;

import renretia.security.SecurityProvider;
import renretia.security.filter.AuthorisationFilter;
import renretia.security.fusion.FusionAuthentication;
import renretia.security.fusion.FusionAuthenticationProvider;
import renretia.security.fusion.FusionSessionModule;
import renretia.security.fusion.preauth.FusionPreAuthenticationFilter;
import renretia.security.springsecurity.SpringSecurityModule;

public class RenreTiaApplication {

  private static RenreTiaApplication instance;

  private final Injector injector;

  private final Set<AuthorisationFilter> authorisationFilters;

  public RenreTiaApplication(final SpringSecurityModule module) {
    instance = this;
    this.injector = Guice.createInjector(module);
    module.afterInjectorInitialised(this.injector);
    this.authorisationFilters = this.injector.getInstance(Key.get(new TypeLiteral<Set<AuthorisationFilter>>() {}));
    this.authorisationFilters.forEach(AuthorisationFilter::init);
  }

  public static RenreTiaApplication getInstance() {
    return instance;
  }

  public Injector getInjector() {
    return this.injector;
  }

  /** Serves on localhost:[port], default 8080: POST /login logs in, any other request answers the current user's id. */
  public static void main(final String[] args) throws Exception {
    final RenreTiaApplication application = new RenreTiaApplication(new FusionSessionModule());
    final FusionPreAuthenticationFilter preAuthenticationFilter = new FusionPreAuthenticationFilter();
    preAuthenticationFilter.setAuthenticationManager(authentication -> new FusionAuthentication(authentication.getName()));
    final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    for (final Filter filter : new Filter[] {new SecurityContextPersistenceFilter(),
        new UsernamePasswordAuthenticationFilter(new ProviderManager(new FusionAuthenticationProvider())),
        preAuthenticationFilter}) {
      context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
    }
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void service(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {
        try {
          for (final AuthorisationFilter filter : application.authorisationFilters) {
            if (!filter.filter(request, response)) {
              response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
              return;
            }
          }
        } catch (final Exception e) {
          throw new ServletException(e);
        }
        response.getWriter().println(application.injector.getInstance(SecurityProvider.class).getUser().getId());
      }
    }), "/*");
    final Server server = new Server(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    server.setHandler(context);
    server.start();
    server.join();
  }

}
