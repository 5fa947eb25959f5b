// Stand-in for the RenreTia host's User model.
package renretia.model.auth;

public class User {

  private final String id;

  public User(final String id) {
    this.id = id;
  }

  public String getId() {
    return this.id;
  }

}
