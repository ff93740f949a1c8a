/*
 * Creates MCP Studio entrypoint connectors for MCP proxy APIs and reports the connector's own
 * modes and listener type. Each connector gets its configuration, read from the given text, and a
 * CapabilityIndex built from the endpoint groups of the Api component in the deployment context.
 * Any failure during creation is logged and results in a null connector.
 */
package com.mineza.entrypoint.mcp_studio;

import com.mineza.entrypoint.mcp_studio.configuration.McpStudioEntrypointConnectorConfiguration;

import io.gravitee.definition.model.v4.Api;
import io.gravitee.gateway.reactive.api.ApiType;
import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.ListenerType;
import io.gravitee.gateway.reactive.api.connector.entrypoint.sync.HttpEntrypointSyncConnectorFactory;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Set;

import org.slf4j.Logger;

/**
 * Builds MCP Studio entrypoint connectors over the tools of the deployed API's endpoint groups.
 */
public class McpStudioEntrypointConnectorFactory implements HttpEntrypointSyncConnectorFactory {

    private static final Logger log = NodeLoggerFactory.getLogger(McpStudioEntrypointConnectorFactory.class);

    private final PluginConfigurationHelper pluginConfigurationHelper;

    public McpStudioEntrypointConnectorFactory(PluginConfigurationHelper pluginConfigurationHelper) {
        this.pluginConfigurationHelper = pluginConfigurationHelper;
    }

    @Override
    public Set<ConnectorMode> supportedModes() {
        return McpStudioEntrypointConnector.SUPPORTED_MODES;
    }

    @Override
    public ListenerType supportedListenerType() {
        return McpStudioEntrypointConnector.SUPPORTED_LISTENER_TYPE;
    }

    @Override
    public ApiType supportedApi() {
        return ApiType.MCP_PROXY;
    }

    @Override
    public McpStudioEntrypointConnector createConnector(DeploymentContext deploymentContext, String configuration) {
        try {
            // A null deployment context, or one without an Api component, leaves api null, which
            // gets an empty capability index below instead of a failure.
            Api api = deploymentContext == null ? null : deploymentContext.getComponent(Api.class);
            // Arguments are evaluated left to right, so the configuration is read first, and a bad
            // configuration fails before any index is built.
            return new McpStudioEntrypointConnector(
                pluginConfigurationHelper.readConfiguration(McpStudioEntrypointConnectorConfiguration.class, configuration),
                api == null ? CapabilityIndex.buildEmpty() : CapabilityIndex.buildFromEndpointGroups(api.getEndpointGroups())
            );
        } catch (Exception ex) {
            log.error("Can't create connector cause no valid configuration", ex);
            // Exceptions from both the configuration and the index building end here.
            return null;
        }
    }
}
