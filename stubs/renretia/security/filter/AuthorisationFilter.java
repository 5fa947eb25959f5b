// Stand-in for the RenreTia host's AuthorisationFilter: a check that the host runs on each request.
package renretia.security.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AuthorisationFilter {

  void init();

  boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception;

  void destroy();

}
