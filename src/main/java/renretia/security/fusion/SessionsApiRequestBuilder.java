/*
 * Fills in the Sessions API parts of a Fusion web service request: the "session?realmName=" API
 * path, an empty path prefix and the realm as extension. The realm is resolved by getParam from
 * the request parameters, the configured realm and the "native" default.
 */
package renretia.security.fusion;

import com.google.inject.Inject;

import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.fusion.api.FusionWebserviceRequestBuilder;
import renretia.model.Parameters;

/**
 * A Fusion WebService API specification for the Sessions API
 */

public class SessionsApiRequestBuilder extends FusionWebserviceRequestBuilder {

    public static final String REALM_FIELD = "realm";
    public static final String SESSION_TIMEOUT_FIELD = "session-timeout";

    /**
     * Injected from the "realm" key under security.fusion, a different key from the realm-name key
     * read by FusionAuthenticator.
     */
    @Configure.Value(with = "security.fusion", name = REALM_FIELD)
    private String realm;
    protected String defaultRealm = "native";

    @Inject
    public SessionsApiRequestBuilder(Fig fig) {
        super(fig);
    }

    @Override
    protected String getApi() {
        return "session?realmName=";
    }

    @Override
    protected String getExtension(Parameters params) {
        return getParam(params, REALM_FIELD, realm, defaultRealm);
    }

    @Override
    protected String getPathPrefix(Parameters params) {
        return "";
    }

    /**
     * Replaces the injected realm for later getExtension calls.
     */
    public void setRealm(String realm) {
        this.realm = realm;
    }
}
