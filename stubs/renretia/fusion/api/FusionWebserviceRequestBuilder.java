// Stand-in for the RenreTia host's FusionWebserviceRequestBuilder: builds the address of a Fusion API call.
package renretia.fusion.api;

import renretia.fig.Fig;
import renretia.model.Parameters;

public abstract class FusionWebserviceRequestBuilder {

  protected FusionWebserviceRequestBuilder(final Fig fig) {}

  protected abstract String getApi();

  protected abstract String getExtension(Parameters params);

  protected abstract String getPathPrefix(Parameters params);

  /** The parameter when it is set, else value, else defaultValue. */
  protected String getParam(final Parameters params, final String name, final String value, final String defaultValue) {
    final String param = params.getParameterValue(name);
    if (param != null) {
      return param;
    }
    return value != null ? value : defaultValue;
  }

  public String build(final Parameters params) {
    return params.getParameterValue("host") + "/api/" + getPathPrefix(params) + getApi() + getExtension(params);
  }

}
