/*
 * Spring Security pre-authentication filter that finds a Fusion session already present in the
 * request and returns its username as the principal. If the fusion-user-name header is present,
 * the session is rebuilt from the request's cookies. Otherwise a JWT from the Authorization header
 * is verified with the configured signing key and wrapped in a FusionJwtSession. Any session found
 * is stored in the FusionSessionStore under its username, the entry FusionAuthorisationFilter
 * later checks for validity. When no session is found, an existing FusionAuthentication in the
 * security context keeps its name as principal.
 */
package renretia.security.fusion.preauth;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;

import renretia.RenreTiaApplication;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionJwtSession;
import renretia.fusion.api.session.FusionSession;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.fusion.api.session.FusionSessionUtils;
import renretia.security.fusion.FusionAuthentication;

public class FusionPreAuthenticationFilter
  extends AbstractPreAuthenticatedProcessingFilter {

  private static final Logger logger = LoggerFactory.getLogger(FusionPreAuthenticationFilter.class);

  private static final String FUSION_USER_NAME = "fusion-user-name";

  private static final String JWT_SIGNING_KEY = "jwt-signing-key";

  public FusionPreAuthenticationFilter() {
    super();
    // Makes the base filter compare each request's principal with the current authentication and
    // re-authenticate when they differ, so a change of Fusion user is picked up.
    setCheckForPrincipalChanges(true);
  }

  @Override
  protected Object getPreAuthenticatedPrincipal(final HttpServletRequest request) {

    final FusionSessionStore sessionStore = RenreTiaApplication
      .getInstance().getInjector().getInstance(FusionSessionStore.class);

    final FusionSession fusionSession;

    // The username header takes precedence; when it is present the Authorization header is never
    // examined.
    if (request.getHeader(FUSION_USER_NAME) != null) {
      logger.trace("Fusion username header found - attempting to load session cookie");
      fusionSession = retrieveCookieSession(request);
    } else {
      logger.trace("Fusion username header not found - looking for JWT session");
      fusionSession = retrieveJwtSession(request);
    }

    if(fusionSession != null) {
      final String username = fusionSession.getUser();
      logger.trace("{} has already been authenticated against Fusion; updating session store", username);
      // Overwrites any stored session for this username with the one from the current request.
      sessionStore.set(username, fusionSession);
      return username;
    } else {
      logger.debug("No Fusion session information found in request - user is not already authenticated");
      final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
      // Users who logged in through FusionAuthenticationProvider keep their name as principal; any
      // other authentication type, or none, gives null, meaning no pre-authenticated principal.
      return authentication instanceof FusionAuthentication ? authentication.getName() : null;
    }
  }

  private FusionSession retrieveCookieSession(final HttpServletRequest request) {
    final String username = request.getHeader(FUSION_USER_NAME);
    return FusionSessionUtils.fromCookies(username, request.getCookies());
  }

  private FusionSession retrieveJwtSession(HttpServletRequest request) {
    if (request.getHeader("Authorization") != null) {
      logger.trace("Found JWT header on request");
      String suppliedToken = request.getHeader("Authorization");
      if (suppliedToken.startsWith("Bearer ")) {
        suppliedToken = suppliedToken.replace("Bearer ", "");
      }
      // Check the signature with the key that Fusion signs its tokens with (security/fusion.conf)
      String signingKey = RenreTiaApplication.getInstance().getInjector().getInstance(Fig.class)
        .get("security", "fusion").value(JWT_SIGNING_KEY).as_string();
      // parseClaimsJws throws if the signature does not match or the token is malformed or
      // expired, so a bad token ends in an exception, not a null session.
      Jws<Claims> jwt = Jwts.parser().setSigningKey(signingKey).parseClaimsJws(suppliedToken);
      String username = jwt.getBody().getSubject();
      logger.trace("User is {}", username);
      // The session's timestamp is the time this request was handled, not a time taken from the
      // token.
      return new FusionJwtSession(username, suppliedToken, System.currentTimeMillis());
    } else {
      logger.debug("No JWT header found");
    }
    return null;
  }

  @Override
  protected Object getPreAuthenticatedCredentials(final HttpServletRequest request) {
    // Returns the username again by resolving the session a second time, which repeats the header
    // parsing and the session store update.
    return getPreAuthenticatedPrincipal(request);
  }

}
