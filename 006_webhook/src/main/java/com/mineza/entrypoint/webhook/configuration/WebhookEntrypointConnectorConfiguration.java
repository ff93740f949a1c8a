/*
 * Connector-level webhook settings read from JSON: proxy, HTTP client and logging options bound
 * under the keys proxy, http and logging, plus two flags deciding when consumption is interrupted.
 */
package com.mineza.entrypoint.webhook.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.gravitee.gateway.reactive.api.connector.entrypoint.EntrypointConnectorConfiguration;
import io.gravitee.plugin.annotation.ConfigurationEvaluator;
import io.gravitee.plugin.configurations.http.HttpClientOptions;
import io.gravitee.plugin.configurations.http.HttpProxyOptions;

import lombok.Getter;
import lombok.Setter;

@ConfigurationEvaluator
@Getter
@Setter
public class WebhookEntrypointConnectorConfiguration implements EntrypointConnectorConfiguration {

    @JsonProperty(value = "proxy")
    private HttpProxyOptions proxyOptions;

    @JsonProperty(value = "http")
    private HttpClientOptions httpOptions;

    @JsonProperty(value = "logging")
    private Logging logging;

    /**
     * Both interrupt flags default to true when the input leaves them out, so server errors and
     * exceptions stop consumption unless turned off.
     */
    private boolean interruptConsumptionOnServerError = true;
    private boolean interruptConsumptionOnException = true;
}
