/*
 * Builds webhook entrypoint connectors for the gateway. The modes, QoS levels and listener type it
 * reports all come from the connector's static constants. createConnector parses the raw
 * configuration string into a configuration object, evaluates it against the deployment context,
 * and passes the result with the requested QoS to a new connector. Any exception from parsing,
 * evaluation or construction is logged and turned into a null return, so an invalid configuration
 * yields null rather than an exception.
 */
package com.mineza.entrypoint.webhook;

import com.mineza.entrypoint.webhook.configuration.WebhookEntrypointConnectorConfiguration;
import com.mineza.entrypoint.webhook.configuration.WebhookEntrypointConnectorConfigurationEvaluator;

import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.ListenerType;
import io.gravitee.gateway.reactive.api.connector.entrypoint.async.HttpEntrypointAsyncConnectorFactory;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.gravitee.gateway.reactive.api.qos.Qos;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Set;

import org.slf4j.Logger;

public class WebhookEntrypointConnectorFactory implements HttpEntrypointAsyncConnectorFactory<WebhookEntrypointConnector> {

    private static final Logger log = NodeLoggerFactory.getLogger(WebhookEntrypointConnectorFactory.class);

    /**
     * The same helper is used for every createConnector call made on this factory.
     */
    private PluginConfigurationHelper pluginConfigurationHelper;

    public WebhookEntrypointConnectorFactory(PluginConfigurationHelper pluginConfigurationHelper) {
        this.pluginConfigurationHelper = pluginConfigurationHelper;
    }

    @Override
    public Set<ConnectorMode> supportedModes() {
        return WebhookEntrypointConnector.SUPPORTED_MODES;
    }

    @Override
    public Set<Qos> supportedQos() {
        return WebhookEntrypointConnector.SUPPORTED_QOS;
    }

    @Override
    public ListenerType supportedListenerType() {
        return WebhookEntrypointConnector.SUPPORTED_LISTENER_TYPE;
    }

    @Override
    public WebhookEntrypointConnector createConnector(DeploymentContext deploymentContext, Qos qos, String configuration) {
        try {
            // Parsing must happen before evaluation. The connector receives what evalNow returns
            // for this deployment context, not the parsed configuration itself.
            WebhookEntrypointConnectorConfigurationEvaluator configurationEvaluator =
                    new WebhookEntrypointConnectorConfigurationEvaluator( this.pluginConfigurationHelper.readConfiguration(WebhookEntrypointConnectorConfiguration.class, configuration));
            return new WebhookEntrypointConnector(deploymentContext, qos, configurationEvaluator.evalNow(deploymentContext));
        } catch (Exception ex) {
            log.error("Can't create connector cause no valid configuration", ex);
            return null;
        }
    }
}
