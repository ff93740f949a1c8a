/*
 * Enumerates the security schemes, each serialized by Jackson as its string value.
 */
package com.mineza.entrypoint.webhook.configuration;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

public enum SecurityType {
    NONE("none"),
    BASIC("basic"),
    TOKEN("token"),
    OAUTH2("oauth2"),
    /**
     * Unlike the others, this value is camel case rather than all lowercase.
     */
    JWT_PROFILE_OAUTH2("jwtProfileOauth2");

    @Getter
    @JsonValue
    private final String value;

    SecurityType(final String value) {
        this.value = value;
    }
}
