/*
 * Base type for the strategies that add credentials to an outgoing webhook request. forAuth
 * chooses the concrete provider from the configured type. init stores the execution context and
 * returns the same instance for chaining, and authenticate completes once the request options
 * carry what the strategy needs. invalidateToken and close do nothing here; providers that hold
 * tokens or clients override them.
 */
package com.mineza.entrypoint.webhook.auth;

import com.mineza.entrypoint.webhook.configuration.WebhookEntrypointConnectorSubscriptionConfiguration;
import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionAuthConfiguration;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.http.RequestOptions;

public abstract class AuthenticationProvider {

    protected HttpExecutionContext ctx;

    public abstract Completable authenticate(Message message, RequestOptions requestOptions, WebhookSubscriptionAuthConfiguration auth);

    /**
     * Subclasses that override init should call this so that ctx is set.
     */
    public AuthenticationProvider init(HttpExecutionContext ctx, WebhookEntrypointConnectorSubscriptionConfiguration config) {
        this.ctx = ctx;

        return this;
    }

    public void invalidateToken() {
        // No-op
    }

    public void close() {
        // No-op
    }

    // Picks the provider matching the configured auth type; no configuration means no authentication.
    public static AuthenticationProvider forAuth(WebhookSubscriptionAuthConfiguration auth) {
        return auth != null
                ? switch (auth.getType()) {
                    case NONE -> new NoneAuthenticationProvider();
                    case BASIC -> new BasicAuthenticationProvider();
                    case TOKEN -> new TokenAuthenticationProvider();
                    case OAUTH2 -> new OAuth2AuthenticationProvider();
                    case JWT_PROFILE_OAUTH2 -> new JWTProfileOAuth2AuthenticationProvider();
                }
                : new NoneAuthenticationProvider();
    }
}
