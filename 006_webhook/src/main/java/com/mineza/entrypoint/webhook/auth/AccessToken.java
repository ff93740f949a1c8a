package com.mineza.entrypoint.webhook.auth;

import java.time.Clock;
import java.time.Instant;

import org.apache.commons.lang3.StringUtils;

public record AccessToken(String token, String type, Instant expiresAt) {

    public boolean isExpired(final Clock clock) {
        // A token with no expiry never expires; one whose expiry equals the current instant still
        // counts as valid.
        return expiresAt != null && expiresAt.isBefore(clock.instant());
    }

    /**
     * Returns the auth header value to include in subsequent requests.
     * Capitalizes the token type (e.g. "bearer" -> "Bearer")
     * and formats it along with the access token.
     *
     * @return the auth header value
     */
    public String asAuthHeader() {
        // Only the first letter is uppercased, so "bearer" with token "abc" gives "Bearer abc".
        return StringUtils.capitalize(type) + " " + token;
    }
    
}
