/*
 * The host's part for the examples: the gateway node's configuration, here one that sets no
 * property, so every reader gets its default.
 */
package com.mineza.entrypoint.examples.host;

import io.gravitee.node.api.configuration.Configuration;

public class ExampleNodeConfiguration implements Configuration {

    @Override
    public boolean containsProperty(String key) {
        return false;
    }

    @Override
    public String getProperty(String key) {
        return null;
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public <T> T getProperty(String key, Class<T> targetType) {
        return null;
    }

    @Override
    public <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
        return defaultValue;
    }
}
