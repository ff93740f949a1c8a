/*
 * Builds an HMAC JWT signer from the profile's shared secret; JWTSigner uses it for the HS256,
 * HS384 and HS512 algorithms.
 */
package com.mineza.entrypoint.webhook.auth.signature;

import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionAuthConfiguration;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.MACSigner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class HMACJWTSigner extends JWTSigner {

    HMACJWTSigner(WebhookSubscriptionAuthConfiguration.JwtProfile jwtProfile) throws Exception {
        super(HMACJWTSigner.signer(jwtProfile));
    }

    private static MACSigner signer(WebhookSubscriptionAuthConfiguration.JwtProfile jwtProfile) throws KeyLengthException {
        // Without the base64 flag the secret's UTF-8 bytes are the key. With it, the text is
        // base64-decoded first, so a malformed value fails with IllegalArgumentException from the
        // decoder. MACSigner throws KeyLengthException for a secret too short for HMAC.
        if (!jwtProfile.isSecretBase64Encoded()) {
            return new MACSigner(jwtProfile.getKeyContent().getBytes(StandardCharsets.UTF_8));
        }
        return new MACSigner(Base64.getDecoder().decode(jwtProfile.getKeyContent().getBytes(StandardCharsets.UTF_8)));
    }
}
