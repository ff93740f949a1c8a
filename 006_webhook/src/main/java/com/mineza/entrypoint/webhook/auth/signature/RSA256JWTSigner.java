/*
 * RS256 JWT signer whose key and certificate chain come from PEMSigner for PEM or inline keys, and
 * from JKSSigner for JKS or PKCS12 stores. The public constructor builds the Signature first and
 * chains to the private one, so the signer and the chain come from one object.
 */
package com.mineza.entrypoint.webhook.auth.signature;

import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionAuthConfiguration;
import com.nimbusds.jose.util.Base64;

import java.util.Collections;
import java.util.List;

final class RSA256JWTSigner extends JWTSigner {

    private final List<Base64> certificateChain;

    RSA256JWTSigner(WebhookSubscriptionAuthConfiguration.JwtProfile jwtProfile) throws Exception {
        this(signature(jwtProfile));
    }

    private RSA256JWTSigner(Signature signature) {
        super(signature.signer());
        this.certificateChain = signature.certificates();
    }

    private static Signature signature(WebhookSubscriptionAuthConfiguration.JwtProfile jwtProfile) throws Exception {
        return switch (jwtProfile.getKeySource()) {
            case PEM, INLINE -> new PEMSigner(jwtProfile).signature();
            case JKS, PKCS12 -> new JKSSigner(jwtProfile).signature();
        };
    }

    @Override
    public List<Base64> getCertificates() {
        // Callers get a read-only view of the chain, which is empty for PEM keys.
        return Collections.unmodifiableList(certificateChain);
    }

}
