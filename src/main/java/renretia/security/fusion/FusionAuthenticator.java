/*
 * Logs a user in by posting a JSON body with the username and password to a session endpoint. On a
 * 201 Created reply, the cookies gathered during that one exchange become a FusionSession, which
 * is stored under the username. One lazily created instance shares static settings read from the
 * "security"/"fusion" config. When a host is given, those settings are a ready URL built from the
 * host and realm. When no host is given, they are a Parameters set, which the first session
 * request turns into a URL through the injected SessionsApiRequestBuilder. A Fig reload event
 * reruns the same setup.
 */
package renretia.security.fusion;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.conf.event.FigReloadedEvent;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSession;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.fusion.api.session.FusionSessionUtils;
import renretia.fusion.api.session.FusionSessionWorker;
import renretia.fusion.api.session.factory.UserSessionFactory;
import renretia.http.util.HttpClientFactory;
import renretia.model.Parameters;
import renretia.util.FigUtils;

/**
 * Authenticates a user against the Fusion Sessions API and builds a session from the cookies
 * returned by the API.
 *
 * When the configuration changes, the settings are reloaded from the new Fig hierarchy.
 */

public class FusionAuthenticator implements FusionSessionWorker {

    private final static Logger logger = LoggerFactory.getLogger(FusionAuthenticator.class);

    private final static String FUSION_SESSION_ENDPOINT = "/api/session?realmName=";
    public static final String FUSION_SESSION_HOST = "session-host";
    public static final String FUSION_SESSION_REALM_NAME = "realm-name";

    /**
     * Static and shared by every caller. configure clears url on each run, while params is only
     * replaced when a config without a host is read.
     */
    private static Parameters params;
    private static String url;
    private static FusionAuthenticator instance;

    /**
     * Synchronized so that concurrent first calls create and configure only one instance, using
     * the Fig of the application loader.
     */
    static synchronized FusionAuthenticator getInstance() {
        if (instance == null) {
            instance = new FusionAuthenticator();

            Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
            configure(fig);
        }
        return instance;
    }

    private FusionAuthenticator() {
    }

    private static void configure(Fig fig) {
        Config config = fig.get(
                "security",
                "fusion");
        // Cleared first, so a reloaded config without a host leaves url empty and makes
        // createSession build it again from params.
        url = null;
        if (config != null) {
            if (config.has(FUSION_SESSION_HOST)) {
                String host = config.value(FUSION_SESSION_HOST).as_string();

                if (config.has(FUSION_SESSION_REALM_NAME)) {
                    String realmName = config.value(FUSION_SESSION_REALM_NAME).as_string();
                    url = host + FUSION_SESSION_ENDPOINT + realmName;
                    logger.trace("Building Fusion authenticator for host {} using realm {}", host, realmName);
                } else {
                    // With no realm-name value the realm falls back to "native".
                    url = host + FUSION_SESSION_ENDPOINT + "native";
                    logger.trace("Building Fusion authenticator for host {} using native realm.", host);
                }
            } else {
                // Each config value is copied under its label, and the whole set later goes to
                // SessionsApiRequestBuilder.build.
                params = new Parameters();
                config.values().forEach(value ->
                    params.setParameterValue(value.label(), value.as_string()));
            }
        } else {
            // With no config, url stays null and params keeps whatever an earlier configure set.
            logger.error("Fusion security provider configuration not found. Check if config at security/fusion.conf exists.");
        }
    }

    @Override
    public boolean createSession(String username, String password, UserSessionFactory factory) {
        FusionSession fusionSession = createSession(username, password);
        if (fusionSession != null) {
            // The session is stored only on success, and the result is true exactly when a session
            // was stored.
            RenreTiaApplication.getInstance().getInjector().getInstance(FusionSessionStore.class).set(username, fusionSession);
        }
        return fusionSession != null;
    }

    /**
     * Creates a <code>FusionSession</code> for the given username and password by placing a request
     * to the Fusion Sessions API.
     *
     * @param username the username to use for creating the session
     * @param password the password to use for creating the session
     *
     * @return the <code>FusionSession</code> for the user
     */

    FusionSession createSession(String username, String password) {
        FusionSession fusionSession = null;

        // The URL is built from params only when none is held yet; the result stays in the static
        // url until the next configure.
        if (params != null && (url == null || url.isEmpty())) {
            SessionsApiRequestBuilder sessionsApiRequestBuilder =
                    RenreTiaApplication.getInstance().getInjector()
                            .getInstance(SessionsApiRequestBuilder.class);
            url = sessionsApiRequestBuilder.build(params);
        }

        try {
            // The URL constructor checks the form of the string; a malformed value throws
            // MalformedURLException, an IOException, so it is logged below and null is returned.
            URL fusionURL = new URL(url);

            // Create a HTTP POST request
            HttpPost httpPost = new HttpPost(fusionURL.toString());
            // Escaping keeps the values inside their JSON strings, for example the username a"b is
            // sent as a\"b.
            String jsonString = "{\"username\":\"" + escapeJson(username) + "\", \"password\":\"" + escapeJson(password) + "\"}";
            StringEntity entity = new StringEntity(jsonString,
                    ContentType.create(ContentType.APPLICATION_JSON.getMimeType(), StandardCharsets.UTF_8));
            httpPost.setEntity(entity);

            HttpClientContext httpContext = HttpClientContext.create();
            // A fresh cookie store per call means the session is built only from cookies set
            // during this exchange.
            httpContext.setCookieStore(new BasicCookieStore());

            // The client is closed after this single request by try-with-resources.
            try (CloseableHttpClient client = getClient()) {
                HttpResponse tokenResponse = client.execute(httpPost, httpContext);

                // Only 201 counts as success; any other status, 200 included, is logged and leaves
                // the result null.
                if (tokenResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {

                    logger.warn("Fusion authentication request to {} received {} status code with reason phrase: {}", url, tokenResponse.getStatusLine().getStatusCode(), tokenResponse.getStatusLine().getReasonPhrase());
                    if (logger.isDebugEnabled()) {
                        // The response body is read only when debug logging is on.
                        logger.debug("Response from server: {}", IOUtils.toString(tokenResponse.getEntity().getContent()));
                    }
                } else {
                    logger.trace("A secure session has been created for user {}", username);
                    List<Cookie> cookies = httpContext.getCookieStore().getCookies();
                    fusionSession = FusionSessionUtils.fromCookies(username, cookies);
                }
            }
        } catch (IOException e) {
            logger.error("Unable to create Fusion session for user {} at: {}", username, url, e);
        }

        return fusionSession;
    }

    /**
     * Escapes a value for use inside a JSON string literal; null becomes the text "null".
     */
    private static String escapeJson(String value) {
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private CloseableHttpClient getClient() {
        return HttpClientFactory.get();
    }

    /**
     * Runs when an EventBus this object is registered with posts a reload; because the settings
     * are static, the change applies to every caller.
     */
    @Subscribe
    public void configurationChanged(FigReloadedEvent event) {
        logger.debug("Fig hierarchy reloaded - resetting Fusion security provider settings");
        configure(event.getFig());
    }
}
