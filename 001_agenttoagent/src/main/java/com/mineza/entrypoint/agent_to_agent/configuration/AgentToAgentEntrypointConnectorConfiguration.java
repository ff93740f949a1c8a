/*
 * Holds the entrypoint connector's configuration: one heartbeat interval setting, with accessors
 * generated by Lombok.
 */
package com.mineza.entrypoint.agent_to_agent.configuration;

import io.gravitee.gateway.reactive.api.connector.entrypoint.EntrypointConnectorConfiguration;

import lombok.Getter;
import lombok.Setter;

public class AgentToAgentEntrypointConnectorConfiguration implements EntrypointConnectorConfiguration {

    /**
     * Defaults to 5000, which is five seconds given the millisecond unit in the field name.
     */
    @Getter
    @Setter
    private int heartbeatIntervalInMs = 5000;
}
