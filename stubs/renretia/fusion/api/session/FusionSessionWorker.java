// Stand-in for the RenreTia host's FusionSessionWorker: creates a user's Fusion session at login.
package renretia.fusion.api.session;

import renretia.fusion.api.session.factory.UserSessionFactory;

public interface FusionSessionWorker {

  boolean createSession(String username, String password, UserSessionFactory factory);

}
