// Stand-in for the RenreTia host's HttpClientFactory: HTTP clients that keep cookies as RFC 6265 says (Max-Age too).
package renretia.http.util;

import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpClientFactory {

  public static CloseableHttpClient get() {
    return HttpClients.custom()
      .setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build())
      .build();
  }

}
