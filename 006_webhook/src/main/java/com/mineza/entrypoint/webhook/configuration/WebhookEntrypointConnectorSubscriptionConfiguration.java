/*
 * Per-subscription webhook settings: callback URL, extra headers, SSL options, authentication and
 * retry behavior.
 */
package com.mineza.entrypoint.webhook.configuration;

import io.gravitee.common.http.HttpHeader;
import io.gravitee.plugin.configurations.ssl.SslOptions;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class WebhookEntrypointConnectorSubscriptionConfiguration {

    private String callbackUrl;
    private List<HttpHeader> headers;
    /**
     * ssl and retry start as default objects, while callbackUrl, headers and auth stay null until
     * set.
     */
    private SslOptions ssl = new SslOptions();

    private WebhookSubscriptionAuthConfiguration auth;
    private WebhookSubscriptionRetryConfiguration retry = new WebhookSubscriptionRetryConfiguration();
}
