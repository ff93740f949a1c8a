/*
 * Turns a PEM-encoded RSA key, either inline in the profile or read from its file, into a
 * Signature with no certificate chain. signature gets the text, parses it with the nimbus PEM
 * parser and casts the result to RSAKey. Parse errors and non-RSA keys are both mapped to
 * IllegalArgumentException.
 */
package com.mineza.entrypoint.webhook.auth.signature;

import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionAuthConfiguration;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

final class PEMSigner {

    private final WebhookSubscriptionAuthConfiguration.JwtProfile jwtProfile;

    PEMSigner(WebhookSubscriptionAuthConfiguration.JwtProfile jwtProfile) {
        this.jwtProfile = jwtProfile;
    }

    public Signature signature() throws Exception {
        var pemContent = content();

        // Inline key content may be null, so a null text is rejected before parsing.
        if (pemContent == null) {
            throw new IllegalStateException("no pem content in file");
        }

        final RSAKey rsaKey;

        try {
            var jwk = JWK.parseFromPEMEncodedObjects(pemContent);
            // A PEM holding an EC key parses to a JWK that is not an RSAKey, so this cast is where
            // such keys are rejected.
            rsaKey = (RSAKey) jwk;
        } catch (JOSEException e) {
            throw new IllegalArgumentException("invalid key format", e);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("not an instance of RSA key", e);
        }

        return new Signature(new RSASSASigner(rsaKey));
    }

    private @Nullable String content() throws IOException {
        return switch (jwtProfile.getKeySource()) {
            case INLINE -> jwtProfile.getKeyContent();
            case PEM -> new String(jwtProfile.readFile(), StandardCharsets.UTF_8);
            // Keystore sources are handled by JKSSigner, and RSA256JWTSigner never routes them
            // here.
            case JKS, PKCS12 -> throw new IllegalArgumentException("unexpected keystore type: " + jwtProfile.getKeySource());
        };
    }
}
