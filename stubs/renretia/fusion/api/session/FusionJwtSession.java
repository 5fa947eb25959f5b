// Stand-in for the RenreTia host's FusionJwtSession: a session from a JWT bearer token, with no timeout.
package renretia.fusion.api.session;

public class FusionJwtSession extends FusionSession {

  public FusionJwtSession(final String user, final String token, final long lastRequestTime) {
    super(user, -1, lastRequestTime);
  }

}
