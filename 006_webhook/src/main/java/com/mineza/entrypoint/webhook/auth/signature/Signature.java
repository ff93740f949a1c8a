/*
 * Pairs a JWS signer with its base64 DER certificate chain; the one-argument form gives an empty
 * chain for keys without certificates.
 */
package com.mineza.entrypoint.webhook.auth.signature;

import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.util.Base64;

import java.util.Collections;
import java.util.List;

record Signature(JWSSigner signer, List<Base64> certificates) {
    Signature(JWSSigner signer) {
        this(signer, Collections.emptyList());
    }
}
