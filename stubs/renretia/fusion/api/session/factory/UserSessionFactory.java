// Stand-in for the RenreTia host's UserSessionFactory: one instance, handed to the session worker.
package renretia.fusion.api.session.factory;

public class UserSessionFactory {

  private static final UserSessionFactory INSTANCE = new UserSessionFactory();

  public static UserSessionFactory getInstance() {
    return INSTANCE;
  }

}
