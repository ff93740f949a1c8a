/*
 * Authentication strategy for webhooks that need no credentials. forAuth also returns it when no
 * auth configuration is given, and it leaves the request options untouched.
 */
package com.mineza.entrypoint.webhook.auth;

import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionAuthConfiguration;

import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.http.RequestOptions;

public class NoneAuthenticationProvider extends AuthenticationProvider {

    @Override
    public Completable authenticate(Message message, RequestOptions requestOptions, WebhookSubscriptionAuthConfiguration auth) {
        // Nothing to add to the request.
        return Completable.complete();
    }

}
