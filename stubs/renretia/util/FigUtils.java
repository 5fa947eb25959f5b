// Stand-in for the RenreTia host's FigUtils: where the settings folder is.
package renretia.util;

import java.io.File;

public class FigUtils {

  /** The folder named by the system property renretia.conf, default conf. */
  public static File getApplicationLoader() {
    return new File(System.getProperty("renretia.conf", "conf"));
  }

}
