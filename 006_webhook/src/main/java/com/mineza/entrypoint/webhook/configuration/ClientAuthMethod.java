/*
 * Enumerates two client authentication methods, each serialized by Jackson as its lowercase string
 * value.
 */
package com.mineza.entrypoint.webhook.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

public enum ClientAuthMethod {
    CLIENT_SECRET_POST("client_secret_post"),
    CLIENT_SECRET_BASIC("client_secret_basic");

    /**
     * Jackson writes this string, not the constant name.
     */
    @Getter
    @JsonValue
    private final String value;

    ClientAuthMethod(final String value) {
        this.value = value;
    }
}
