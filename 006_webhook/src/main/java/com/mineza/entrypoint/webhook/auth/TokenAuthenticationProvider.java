/*
 * Adds a static bearer token from the subscription's token configuration as the Authorization
 * header of each webhook request. The header string is built on the first authenticate call and
 * cached in the instance. Later calls reuse it whatever auth argument they pass.
 */
package com.mineza.entrypoint.webhook.auth;

import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionAuthConfiguration;

import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.RequestOptions;

public class TokenAuthenticationProvider extends AuthenticationProvider {

    private String authorizationHeader;

    @Override
    public Completable authenticate(Message message,
            RequestOptions requestOptions, WebhookSubscriptionAuthConfiguration auth) {
        if (authorizationHeader == null) {
            authorizationHeader = buildAuthorizationHeader(auth);
        }
        requestOptions.putHeader(HttpHeaders.AUTHORIZATION, authorizationHeader);
        return Completable.complete();
    }

    public String buildAuthorizationHeader(WebhookSubscriptionAuthConfiguration authConfig) {
        var tokenAuthConfig = authConfig.getToken();
        return "Bearer " + tokenAuthConfig.getValue();
    }
}
