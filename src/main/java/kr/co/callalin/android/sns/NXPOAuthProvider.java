/*
 * Runs an OpenID Connect authorization-code login against one issuer with the AppAuth library and
 * returns the provider's access and ID tokens. performAuthorizationRequest stores the listener and
 * rebuilds the AppAuth service and client secret. fetchFromIssuer then loads the issuer's
 * discovery configuration and builds a request with the openid scope, and startActivityForResult
 * registers a result callback and launches the authorization activity. The callback turns the
 * returned intent into a token exchange request, exchangeAuthorizationCodeToAccessToken sends it,
 * and fetchUserInfo wraps the tokens for onSuccess. Subclasses supply the client ID, redirect URL
 * and secret; every failure except a user cancel reports the same generic message.
 */
package kr.co.callalin.android.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.npaccount.NXToyLocaleManager;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

public abstract class NXPOAuthProvider {

    /**
     * Each step that ends the flow calls one of these, provided a listener is set. onFailure gets
     * either the generic message or the localized cancel text followed by its code.
     */
    public interface OAuthResultListener {
        public void onSuccess(NXPProviderAuthenticationInfo providerAuthenticationInfo);
        public void onFailure(String failureMsg);
    };

    /**
     * Copied into each NXPProviderAuthenticationInfo that fetchUserInfo builds.
     */
    protected final int providerType;
    /**
     * Base issuer URL from which AppAuth finds the discovery configuration.
     */
    private final String issuerEndpoint;
    private final String SCOPE = "openid";
    /**
     * Request code used both to launch the authorization activity and to register the result
     * callback; the two must match, because the callback ignores any other code.
     */
    private final int RC_OAUTH = 6938;
    /**
     * Replaced on every performAuthorizationRequest; the token step disposes the instance it
     * captured.
     */
    private AuthorizationService authService;
    private ClientAuthentication clientAuth;

    protected OAuthResultListener resultListener;
    /**
     * Built only after discovery succeeds, and startActivityForResult reads it, so it must be set
     * before the launch.
     */
    protected AuthorizationRequest authorizationRequest;

    protected NXPOAuthProvider(int providerType, String issuerEndpoint) {
        this.providerType = providerType;
        this.issuerEndpoint = issuerEndpoint;
    }

    /**
     * authService and clientAuth are rebuilt on every call, and the earlier authService is disposed.
     * The token request's end disposes it too. The listener replaces any earlier one,
     * so overlapping requests all report to the latest listener.
     */
    public void performAuthorizationRequest(final Activity context, OAuthResultListener oAuthResultListener) {

        this.resultListener = oAuthResultListener;

        if (authService != null) {
            authService.dispose();
        }
        authService = new AuthorizationService(context);
        clientAuth = new ClientSecretBasic(getSecretID());

        fetchFromIssuer(context);
    }

    private void startActivityForResult(Activity activity) {

        // The callback is registered before the launch so that it is in place when the result
        // arrives.
        registerActivityResult(activity);

        activity.startActivityForResult(
                authService.getAuthorizationRequestIntent(authorizationRequest),
                RC_OAUTH);
    }

    private void fetchFromIssuer(final Activity activity) {

        final String clientID = getClientID();
        // A blank client ID or redirect URL stops the flow before any network call and reports
        // through the listener if one is set.
        if (NXStringUtil.isNullOrBlank(clientID)) {
            if (this.resultListener != null) {
                ToyLog.d("Failed to fetchFromIssuer request : clientID is Null");
                this.resultListener.onFailure("internal parsing error occurred.");
            }
            return;
        }

        final String redirectEndpoint = getRedirectUrl();
        if (NXStringUtil.isNullOrBlank(redirectEndpoint)) {
            if (this.resultListener != null) {
                ToyLog.d("Failed to fetchFromIssuer request : redirectEndpoint is Null");
                this.resultListener.onFailure("internal parsing error occurred.");
            }
            return;
        }

        Uri uri = Uri.parse(issuerEndpoint);

        // Discovery runs asynchronously. The request is built and launched only from this
        // callback, so a failed discovery results in just the failure report.
        AuthorizationServiceConfiguration.fetchFromIssuer(uri,
                new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                    @Override
                    public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException ex) {
                        if (ex == null) {

                            // The response type code asks for an authorization code, which the
                            // result callback later exchanges for tokens.
                            AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(serviceConfiguration,
                                    clientID,
                                    "code",
                                    Uri.parse(redirectEndpoint))
                                    .setScope(SCOPE);

                            authorizationRequest = builder.build();

                            startActivityForResult(activity);

                        } else {
                            if (resultListener != null) {
                                ToyLog.d("Failed to fetchFromIssuer request : " , ex.errorDescription);
                                resultListener.onFailure("internal parsing error occurred.");
                            }
                        }
                    }
                });
    }

    private void exchangeAuthorizationCodeToAccessToken(final TokenRequest tokenExchangeRequest) {
        try {
            // Captured locally so the callback disposes the service that sent this request, even
            // if a later performAuthorizationRequest has replaced authService.
            final AuthorizationService tokenService = authService;
            tokenService.performTokenRequest(
                    tokenExchangeRequest,
                    clientAuth,
                    new AuthorizationService.TokenResponseCallback() {
                        @Override
                        public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                            // Disposed before either outcome is reported, so the service is
                            // released on success and on failure.
                            tokenService.dispose();
                            if (ex != null) {
                                if (resultListener != null) {
                                    ToyLog.d("Failed to token request : " , ex.errorDescription);
                                    resultListener.onFailure("internal parsing error occurred.");
                                }
                            } else {
                                fetchUserInfo(tokenResponse);
                            }
                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown while starting the token request take the same generic failure
            // path as a failed response.
            ToyLog.d("Failed to exchange authorizationCode to accessToken request : " , e.toString());
            if (resultListener != null) {
                resultListener.onFailure("internal parsing error occurred.");
            }
        }
    }



    private void registerActivityResult(final Activity activity) {

        // The application context is used only to look up the localized cancel text.
        final Context applicationContext = activity.getApplicationContext();

        NPActivityResultManager.getInstance().registerActivityResultCallback(RC_OAUTH,
                new NPActivityResultManager.ActivityResultCallback() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {

                        if (RC_OAUTH != requestCode) {
                            return;
                        }

                        // A canceled result is checked before any intent parsing. It is reported
                        // as the localized cancel text followed by the LOGIN_USER_CANCELED code in
                        // parentheses.
                        if (resultCode == Activity.RESULT_CANCELED) {

                            final int loginCanceledType = NXToyErrorCode.LOGIN_USER_CANCELED.getCode();
                            final String internalLoginCanceledException = NXToyLocaleManager.getInstance(applicationContext).getString(R.string.npres_logincancel);
                            if (resultListener != null) {
                                resultListener.onFailure(internalLoginCanceledException + " (" + loginCanceledType + ")");
                            }

                            return;
                        }

                        try {
                            // An error carried in the returned intent is checked before the
                            // response; any exception while reading the intent goes to the catch
                            // and gives the same generic message.
                            AuthorizationException ex = AuthorizationException.fromIntent(data);
                            if (ex != null) {
                                ToyLog.d("Failed to authorization request : " , ex.errorDescription);
                                if (resultListener != null) {
                                    resultListener.onFailure("internal parsing error occurred.");
                                }
                            } else {
                                AuthorizationResponse authorizationResponse = AuthorizationResponse.fromIntent(data);
                                // The exchange request carries the authorization code received in
                                // the response.
                                TokenRequest tokenExchangeRequest = authorizationResponse.createTokenExchangeRequest();
                                exchangeAuthorizationCodeToAccessToken(tokenExchangeRequest);
                            }
                        } catch (Exception e) {
                            ToyLog.d("Failed to authorization request : " , e.toString());
                            if (resultListener != null) {
                                resultListener.onFailure("internal parsing error occurred.");
                            }
                        }
                    }
                });
    }

    /**
     * Does nothing if no listener is set. Otherwise it packages the provider type, the access
     * token and the ID token, converting the ID token to a char array, or leaving it null when the
     * response has none.
     */
    protected void fetchUserInfo(TokenResponse tokenResponse) {

        if (null != resultListener) {

            char[] idToken = null;

            if (tokenResponse.idToken != null) {
                idToken = tokenResponse.idToken.toCharArray();
            }

            NXPProviderAuthenticationInfo providerAuthenticationInfo = new NXPProviderAuthenticationInfo(this.providerType
                    , tokenResponse.accessToken
                    , idToken);

            this.resultListener.onSuccess(providerAuthenticationInfo);
        }
    }

    // for provider's -- start

    protected abstract String getClientID();

    /**
     * getClientID and getRedirectUrl are read by fetchFromIssuer on every request; a null or blank
     * value ends the flow with a failure.
     */
    protected abstract String getRedirectUrl();

    /**
     * Wrapped in ClientSecretBasic for the token request and read again on every
     * performAuthorizationRequest.
     */
    protected abstract String getSecretID();

    // for provider's -- end

}
