// Stand-in for the RenreTia host's Parameters: named request parameters.
package renretia.model;

import java.util.HashMap;
import java.util.Map;

public class Parameters {

  private final Map<String, String> values = new HashMap<>();

  public void setParameterValue(final String name, final String value) {
    this.values.put(name, value);
  }

  public String getParameterValue(final String name) {
    return this.values.get(name);
  }

}
