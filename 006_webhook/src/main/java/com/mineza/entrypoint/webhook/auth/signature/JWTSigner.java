/*
 * Base JWT signer that picks a concrete signer from the profile's algorithm and signs a header
 * plus claims with it. getInstance maps RS256 to the RSA signer and the three HMAC variants to the
 * HMAC signer, turning any construction failure into IllegalArgumentException. Subclasses supply
 * the JWSSigner through the protected constructor, and only the RSA one overrides getCertificates.
 */
package com.mineza.entrypoint.webhook.auth.signature;

import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionAuthConfiguration;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.Collections;
import java.util.List;

public class JWTSigner {

    private final JWSSigner signer;

    protected JWTSigner(JWSSigner signer) {
        this.signer = signer;
    }

    public static JWTSigner getInstance(WebhookSubscriptionAuthConfiguration.JwtProfile jwtProfile) {
        try {
            return switch (jwtProfile.getSignatureAlgorithm()) {
                case RSA_RS256 -> new RSA256JWTSigner(jwtProfile);

                case HMAC_HS256, HMAC_HS384, HMAC_HS512 -> new HMACJWTSigner(jwtProfile);
            };
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot instantiate jwt signer", e);
        }
    }

    /**
     * The header's algorithm must be one the wrapped signer supports, otherwise nimbus throws
     * JOSEException, which surfaces here as IllegalArgumentException.
     */
    public SignedJWT sign(JWSHeader header, JWTClaimsSet claims) {
        try {
            var signedJWT = new SignedJWT(header, claims);
            signedJWT.sign(signer);
            return signedJWT;
        } catch (JOSEException e) {
            throw new IllegalArgumentException("cannot sign jwt", e);
        }
    }

    /**
     * By default there is no certificate chain, which is the case for HMAC signers.
     */
    public List<Base64> getCertificates() {
        return Collections.emptyList();
    }


}
