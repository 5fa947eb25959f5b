/*
 * Spring Security Authentication that carries only a username, used as both principal and name,
 * with no authorities, no credentials and an empty details map. It always reports itself as
 * authenticated.
 */
package renretia.security.fusion;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class FusionAuthentication
  implements Authentication {

  protected String principal;

  protected Collection<GrantedAuthority> authorities;

  public FusionAuthentication(final String username) {
    this.principal = username;
    this.authorities = Collections.emptySet();
  }

  @Override
  public Collection<? extends GrantedAuthority> getAuthorities() {
    return authorities;
  }

  @Override
  public Object getCredentials() {
    return null;
  }

  @Override
  public Object getDetails() {
    return Collections.EMPTY_MAP;
  }

  @Override
  public Object getPrincipal() {
    return this.principal;
  }

  @Override
  public boolean isAuthenticated() {
    return true;
  }

  /**
   * Empty body, so whatever is passed, isAuthenticated keeps returning true.
   */
  @Override
  public void setAuthenticated(final boolean isAuthenticated)
    throws IllegalArgumentException {}

  @Override
  public String getName() {
    return this.principal;
  }

}
