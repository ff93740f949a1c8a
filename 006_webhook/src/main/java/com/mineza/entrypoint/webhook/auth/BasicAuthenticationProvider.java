/*
 * Adds an HTTP Basic Authorization header to webhook requests. The header is encoded from the
 * configured username and password and reused on later calls.
 */
package com.mineza.entrypoint.webhook.auth;

import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionAuthConfiguration;

import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.RequestOptions;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BasicAuthenticationProvider extends AuthenticationProvider {

    /**
     * Computed on the first authenticate call and kept afterwards. Later calls ignore their auth
     * argument, so a changed configuration on the same instance is not picked up.
     */
    private String authorizationHeader;

    @Override
    public Completable authenticate(Message message, RequestOptions requestOptions, WebhookSubscriptionAuthConfiguration auth) {
        if (this.authorizationHeader == null) {
            this.authorizationHeader = buildAuthorizationHeader(auth);
        }

        requestOptions.putHeader(HttpHeaders.AUTHORIZATION, authorizationHeader);

        return Completable.complete();
    }

    public String buildAuthorizationHeader(WebhookSubscriptionAuthConfiguration authConfig) {
        final var basicAuthConfig = authConfig.getBasic();
        // Example: "user" and "pass" join to "user:pass", whose UTF-8 bytes Base64-encode to
        // "dXNlcjpwYXNz", giving "Basic dXNlcjpwYXNz".
        final String auth = basicAuthConfig.getUsername() + ':' + basicAuthConfig.getPassword();
        final String encodedAuth = Base64.getEncoder()
                .encodeToString(auth.getBytes(StandardCharsets.UTF_8));

        return "Basic " + encodedAuth;
    }

}
