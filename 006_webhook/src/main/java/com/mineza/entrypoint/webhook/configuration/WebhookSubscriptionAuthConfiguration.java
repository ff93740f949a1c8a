/*
 * Holds the authentication settings of a webhook subscription, with Lombok getters and setters.
 * validate checks that the settings object for the chosen type is present. JwtProfile carries the
 * settings for signing a JWT client assertion: algorithm, key source and key location, claims and
 * lifetime. Its validate rejects combinations of algorithm, key source and key data that cannot be
 * used together. Its helpers read the key file, choose the jti, and compute the expiry from a
 * given instant.
 */
package com.mineza.entrypoint.webhook.configuration;

import com.nimbusds.jose.JWSAlgorithm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * How a subscription authenticates to its callback: the type, and the settings of that type.
 */
@Getter
@Setter
public class WebhookSubscriptionAuthConfiguration {

    private SecurityType type;
    private Basic basic;
    private Token token;
    private Oauth2 oauth2;
    private JwtProfile jwtProfileOauth2;

    /**
     * Rejects a type whose settings are missing.
     */
    public void validate() {
        // A missing type is rejected before the switch, which would fail on null.
        if (type == null) {
            throw new IllegalArgumentException("auth type is required");
        }
        // Each type maps to its own settings object. NONE maps to the type itself, which is never
        // null, so NONE always passes.
        Object settings = switch (type) {
            case NONE -> type;
            case BASIC -> basic;
            case TOKEN -> token;
            case OAUTH2 -> oauth2;
            case JWT_PROFILE_OAUTH2 -> jwtProfileOauth2;
        };
        if (settings == null) {
            throw new IllegalArgumentException("auth type " + type.getValue() + " has no " + type.getValue() + " settings");
        }
    }

    @Getter
    @Setter
    public static class Basic {
        private String username;
        private String password;
    }

    @Getter
    @Setter
    public static class Token {
        private String value;
    }

    @Getter
    @Setter
    public static class Oauth2 {
        private String endpoint;
        /**
         * Without an explicit value, the client authentication method is CLIENT_SECRET_POST.
         */
        private ClientAuthMethod clientAuthMethod = ClientAuthMethod.CLIENT_SECRET_POST;
        private String clientId;
        private String clientSecret;
        private List<String> scopes;
    }

    /**
     * An OAuth2 client authenticated by a signed JWT assertion; the audience is the token endpoint.
     */
    @Getter
    @Setter
    public static class JwtProfile {
        private SignatureAlgorithm signatureAlgorithm;
        private KeySource keySource;
        /** The HMAC secret, or the PEM text of an INLINE RSA key. */
        private String keyContent;
        private boolean secretBase64Encoded;
        /** The PEM, JKS or PKCS12 file of the other key sources. */
        private String keyFilePath;
        private KeystoreOptions keystoreOptions;
        private String keyId;
        /** X5C sends the keystore's certificate chain in the JWT header. */
        private X509CertificateChain x509CertChain;
        private String issuer;
        private String subject;
        private String audience;
        private String jwtId;
        /**
         * Without an explicit value, the assertion lives for 300 seconds.
         */
        private long expiresInSeconds = 300;
        private List<CustomClaim> customClaims;

        /**
         * Reads the whole file at keyFilePath; validate requires that path for every source except
         * INLINE.
         */
        public byte[] readFile() throws IOException {
            return Files.readAllBytes(Path.of(keyFilePath));
        }

        /**
         * With no configured jwtId, each call returns a new random UUID, so two calls give
         * different ids.
         */
        public String getOrGenerateJwtId() {
            return jwtId != null ? jwtId : UUID.randomUUID().toString();
        }

        /**
         * With the default lifetime, the expiry is 300 seconds after now.
         */
        public Instant calculateExpiry(Instant now) {
            return now.plusSeconds(expiresInSeconds);
        }

        /**
         * Rejects a profile that no signer could use.
         */
        public void validate() {
            // The algorithm, the key source and the audience are required whatever the key source.
            if (signatureAlgorithm == null || keySource == null || audience == null) {
                throw new IllegalArgumentException("jwt profile needs a signature algorithm, a key source and an audience");
            }
            if (expiresInSeconds <= 0) {
                throw new IllegalArgumentException("jwt profile needs a positive lifetime");
            }
            // Every algorithm other than RS256 is HMAC.
            boolean hmac = signatureAlgorithm != SignatureAlgorithm.RSA_RS256;
            // An HMAC secret can only come from keyContent, so the file-based sources are
            // rejected.
            if (hmac && keySource != KeySource.INLINE) {
                throw new IllegalArgumentException("an HMAC secret must be given inline");
            }
            // INLINE needs keyContent, while PEM, JKS and PKCS12 need keyFilePath.
            if (keySource == KeySource.INLINE ? keyContent == null : keyFilePath == null) {
                throw new IllegalArgumentException("jwt profile has no key for key source " + keySource);
            }
            boolean keystore = keySource == KeySource.JKS || keySource == KeySource.PKCS12;
            // Only the keystore sources need an alias and a store password; keyPassword stays
            // optional, and PEM needs neither.
            if (keystore && (keystoreOptions == null || keystoreOptions.getAlias() == null || keystoreOptions.getStorePassword() == null)) {
                throw new IllegalArgumentException("a keystore needs an alias and a store password");
            }
        }
    }

    @Getter
    @Setter
    public static class KeystoreOptions {
        private String alias;
        private String storePassword;
        private String keyPassword;
    }

    @Getter
    @Setter
    public static class CustomClaim {
        private String name;
        private String value;
    }

    @Getter
    public enum SignatureAlgorithm {
        /**
         * Each constant wraps the Nimbus JOSE algorithm used for signing.
         */
        RSA_RS256(JWSAlgorithm.RS256),
        HMAC_HS256(JWSAlgorithm.HS256),
        HMAC_HS384(JWSAlgorithm.HS384),
        HMAC_HS512(JWSAlgorithm.HS512);

        private final JWSAlgorithm algorithm;

        SignatureAlgorithm(JWSAlgorithm algorithm) {
            this.algorithm = algorithm;
        }
    }

    /** The names of the keystore sources are the JCA keystore types. */
    public enum KeySource {
        INLINE,
        PEM,
        JKS,
        PKCS12
    }

    public enum X509CertificateChain {
        /**
         * X5C is the only chain option.
         */
        X5C
    }
}
