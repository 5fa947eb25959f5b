// Stand-in for the RenreTia host's ApiConstants.
package renretia.fusion.api.util;

public class ApiConstants {

  public static final String SECURITY_CONFIG = "security";

}
