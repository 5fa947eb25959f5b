// Stand-in for the RenreTia host's AnonymousUser: the user of a request that is not logged in.
package renretia.model.auth;

public class AnonymousUser extends User {

  public AnonymousUser() {
    super("anonymous");
  }

}
