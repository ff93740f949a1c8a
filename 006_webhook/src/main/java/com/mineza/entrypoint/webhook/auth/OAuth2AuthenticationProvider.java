/*
 * Attaches an OAuth2 bearer token to outgoing webhook requests using the client-credentials grant.
 * init builds one AccessTokenProvider for the configured token endpoint and SSL options, so it
 * must run before authenticate or invalidateToken. For each message, authenticate reads the
 * configured client auth method to decide how the client credentials travel, either as form fields
 * in the body or as a Basic header. It then asks the provider for a token and writes the token's
 * header form onto the request options. The provider is shared by all calls on this instance and
 * is released by close.
 */
package com.mineza.entrypoint.webhook.auth;

import com.mineza.entrypoint.webhook.configuration.WebhookEntrypointConnectorSubscriptionConfiguration;
import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionAuthConfiguration;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.RequestOptions;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class OAuth2AuthenticationProvider extends AuthenticationProvider {

    /**
     * UTC clock handed to the token provider at init.
     */
    private final Clock clock = Clock.systemUTC();
    private AccessTokenProvider accessTokenProvider;

    @Override
    public AuthenticationProvider init(HttpExecutionContext ctx,
            WebhookEntrypointConnectorSubscriptionConfiguration config) {
        String targetUrl = config.getAuth().getOauth2().getEndpoint();
        // The endpoint comes from the subscription configuration given here, while authenticate
        // reads the client credentials from its own auth argument.
        this.accessTokenProvider = new AccessTokenProvider(ctx, targetUrl, config.getSsl(), clock, null);
        return super.init(ctx, config);
    }

    @Override
    public Completable authenticate(Message message, RequestOptions requestOptions,
            WebhookSubscriptionAuthConfiguration auth) {
        var oauth2 = auth.getOauth2();

        // The header is set only when the token Single succeeds; an error from the token request
        // propagates as a failed Completable and no header is written.
        return resolveToken(message, oauth2)
                .flatMapCompletable(
                        token -> {
                            requestOptions.putHeader(HttpHeaders.AUTHORIZATION, token.asAuthHeader());
                            return Completable.complete();
                        });
    }

    private Single<AccessToken> resolveToken(Message message,
            WebhookSubscriptionAuthConfiguration.Oauth2 oauth2) {

        // Switch expression with no default: every client auth method constant needs a case, so
        // adding a constant to that enum requires a branch here.
        return switch (oauth2.getClientAuthMethod()) {
            case CLIENT_SECRET_POST -> requestTokenWithPostBody(message, oauth2);

            case CLIENT_SECRET_BASIC -> requestTokenWithBasicAuth(message, oauth2);
        };
    }

    private Single<AccessToken> requestTokenWithPostBody(
            Message message,
            WebhookSubscriptionAuthConfiguration.Oauth2 oauth2
    ) {
        String body = buildRequestBodyWithCredentials(oauth2);

        return accessTokenProvider.requestNewToken(message, body);
    }

    private Single<AccessToken> requestTokenWithBasicAuth(
            Message message,
            WebhookSubscriptionAuthConfiguration.Oauth2 oauth2
    ) {
        // The credentials move into the Authorization header, so the body built next carries only
        // the grant type and scope.
        String authHeader = buildBasicAuthHeader(
                oauth2.getClientId(),
                oauth2.getClientSecret()
        );

        String body = buildRequestBodyWithoutCredentials(oauth2);

        return accessTokenProvider.requestNewToken(message, body, authHeader);
    }

    private String buildRequestBodyWithCredentials(WebhookSubscriptionAuthConfiguration.Oauth2 oauth2conf) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", GrantType.CLIENT_CREDENTIALS.getValue());
        params.put("client_id", oauth2conf.getClientId());
        params.put("client_secret", oauth2conf.getClientSecret());
        // Scope is left out for a null or empty list. Several scopes are joined with spaces, so
        // read and write become scope=read+write after form encoding.
        if (oauth2conf.getScopes() != null && !oauth2conf.getScopes().isEmpty()) {
            params.put("scope", String.join(" ", oauth2conf.getScopes()));
        }
        // Keys are written as literals and only values are URL-encoded; LinkedHashMap keeps the
        // order grant_type, client_id, client_secret, scope.
        return params.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    private String buildRequestBodyWithoutCredentials(WebhookSubscriptionAuthConfiguration.Oauth2 oauth2conf) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", GrantType.CLIENT_CREDENTIALS.getValue());

        if (oauth2conf.getScopes() != null && !oauth2conf.getScopes().isEmpty()) {
            params.put("scope", String.join(" ", oauth2conf.getScopes()));
        }
        return params.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    private String buildBasicAuthHeader(String clientId, String clientSecret) {
        // Each part is form-encoded before joining with a colon, so a colon inside the client id
        // cannot split id from secret; an id of a:b becomes a%3Ab.
        String credentials = URLEncoder.encode(clientId, StandardCharsets.UTF_8) + ":" +
                URLEncoder.encode(clientSecret, StandardCharsets.UTF_8);
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void invalidateToken() {
        accessTokenProvider.invalidateToken();
    }

    @Override
    public void close() {
        // The null check covers close being called before init.
        if (accessTokenProvider != null) {
            accessTokenProvider.close();
        }
    }
}
