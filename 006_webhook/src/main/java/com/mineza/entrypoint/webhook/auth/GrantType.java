/*
 * Holds the OAuth2 form values sent in token requests, with each constant exposing its wire string
 * through getValue.
 */
package com.mineza.entrypoint.webhook.auth;

import lombok.Getter;

@Getter
public enum GrantType {
    CLIENT_CREDENTIALS("client_credentials"),
    JWT_CLIENT_ASSERTION_TYPE("urn:ietf:params:oauth:client-assertion-type:jwt-bearer"),
    ;

    private final String value;

    GrantType(final String value) {
        this.value = value;
    }

}
