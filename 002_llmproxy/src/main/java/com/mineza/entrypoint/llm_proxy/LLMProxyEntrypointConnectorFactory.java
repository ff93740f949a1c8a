/*
 * Creates LLM proxy entrypoint connectors for the gateway and reports the LLM proxy API type plus
 * the modes and listener type that the connector class declares. Each connector gets three things:
 * its configuration, read from the given text; the factory's single ObjectMapper; and an
 * LlmRequestInspectors that holds a ClientFormatInspector for every ClientFormat value. A failure
 * during creation is logged, and the factory returns null instead of throwing.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.llm_proxy.configuration.LLMProxyEntrypointConnectorConfiguration;
import com.mineza.entrypoint.llm_proxy.llminspector.ClientFormatInspector;
import com.mineza.entrypoint.llm_proxy.llminspector.LlmRequestInspectors;

import io.gravitee.gateway.reactive.api.ApiType;
import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.ListenerType;
import io.gravitee.gateway.reactive.api.connector.entrypoint.sync.HttpEntrypointSyncConnectorFactory;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Builds LLM proxy entrypoint connectors, each with an inspector dispatcher that has one inspector
 * per client format.
 */
public class LLMProxyEntrypointConnectorFactory implements HttpEntrypointSyncConnectorFactory {

    private static final Logger log = NodeLoggerFactory.getLogger(LLMProxyEntrypointConnectorFactory.class);

    private final PluginConfigurationHelper pluginConfigurationHelper;
    /**
     * Made once per factory and handed to every connector and inspector it builds, so all of them
     * share one mapper.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public LLMProxyEntrypointConnectorFactory(PluginConfigurationHelper pluginConfigurationHelper) {
        this.pluginConfigurationHelper = pluginConfigurationHelper;
    }

    @Override
    public Set<ConnectorMode> supportedModes() {
        // Delegates to the connector's constants so that the factory and the connector report the
        // same modes.
        return LLMProxyEntrypointConnector.SUPPORTED_MODES;
    }

    @Override
    public ListenerType supportedListenerType() {
        return LLMProxyEntrypointConnector.SUPPORTED_LISTENER_TYPE;
    }

    @Override
    public ApiType supportedApi() {
        return ApiType.LLM_PROXY;
    }

    @Override
    public LLMProxyEntrypointConnector createConnector(DeploymentContext deploymentContext, String configuration) {
        try {
            // An exception from reading the configuration or from building the connector or its
            // inspectors ends up in the catch below.
            return new LLMProxyEntrypointConnector(
                pluginConfigurationHelper.readConfiguration(LLMProxyEntrypointConnectorConfiguration.class, configuration),
                objectMapper,
                new LlmRequestInspectors(Arrays.stream(ClientFormat.values())
                    .collect(Collectors.toMap(Function.identity(), format -> new ClientFormatInspector(format, objectMapper))))
            );
        } catch (Exception ex) {
            log.error("Can't create connector cause no valid configuration", ex);
            return null;
        }
    }
}
