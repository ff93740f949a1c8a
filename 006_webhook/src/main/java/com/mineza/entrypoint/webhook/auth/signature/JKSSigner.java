/*
 * Loads an RSA private key and its certificate chain from a JKS or PKCS12 keystore described by a
 * JWT profile, and wraps them in a Signature for RSA256JWTSigner. signature loads the store from
 * the profile's file bytes, then fetches the entry under the configured alias using the resolved
 * key password. It checks that the key is an RSA private key and builds an RS256 signer plus the
 * chain as base64 DER values. Failures to recover, find or type-check the key surface as
 * IllegalArgumentException.
 */
package com.mineza.entrypoint.webhook.auth.signature;

import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionAuthConfiguration;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

final class JKSSigner {

    /**
     * Profile supplying the keystore options, key source and file contents; it is read only when
     * signature is called.
     */
    private final WebhookSubscriptionAuthConfiguration.JwtProfile jwtProfile;

    JKSSigner(WebhookSubscriptionAuthConfiguration.JwtProfile jwtProfile) {
        this.jwtProfile = jwtProfile;
    }

    public Signature signature() throws Exception {
        var keystoreOptions = jwtProfile.getKeystoreOptions();
        var keyStore = loadKeystore(jwtProfile, keystoreOptions);
        final String alias;
        final KeyStore.PrivateKeyEntry pkEntry;
        try {
            alias = keystoreOptions.getAlias();
            char[] password = resolveKeyPassword(jwtProfile.getKeySource(), keystoreOptions);
            // A missing alias makes getEntry return null, which is checked below. A key that
            // cannot be recovered with the password raises UnrecoverableEntryException, rethrown
            // as IllegalArgumentException.
            pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
        } catch (UnrecoverableEntryException e) {
            throw new IllegalArgumentException("cannot recover key from keystore", e);
        }

        if (pkEntry == null) {
            throw new IllegalArgumentException("no entry in keystore for alias: " + alias);
        }
        var privateKey = pkEntry.getPrivateKey();
        // Only RSA keys pass, because the signer built next is an RSASSASigner; an EC key under
        // the alias is rejected here.
        if (!(privateKey instanceof RSAPrivateKey)) {
            throw new IllegalArgumentException("not an instance of RSA key for alias: " + alias);
        }

        return createSignature(privateKey, keyStore, keystoreOptions);
    }

    private static @NonNull KeyStore loadKeystore(WebhookSubscriptionAuthConfiguration.JwtProfile jwtProfile, WebhookSubscriptionAuthConfiguration.KeystoreOptions keystoreOptions) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        var storePassword = keystoreOptions.getStorePassword();
        // The key source enum name doubles as the KeyStore type, so JKS and PKCS12 map directly to
        // those JCA store types.
        var keyStore = KeyStore.getInstance(jwtProfile.getKeySource().name());
        var content = jwtProfile.readFile();
        // Without a store password the store is still loaded, only its integrity is not checked.
        try (var bis = new ByteArrayInputStream(content)) {
            keyStore.load(bis, storePassword != null ? storePassword.toCharArray() : null);
        } catch (IOException e) {
            // Any parse or password failure from load is rewrapped with one message, and the cause
            // is kept.
            throw new IOException("invalid key format", e);
        }
        return keyStore;
    }

    private static @NonNull Signature createSignature(PrivateKey privateKey, KeyStore keyStore, WebhookSubscriptionAuthConfiguration.KeystoreOptions keystoreOptions) throws KeyStoreException, CertificateEncodingException {
        RSASSASigner signer = new RSASSASigner(privateKey);
        List<Base64> certificates = getCertificates(keyStore, keystoreOptions);
        return new Signature(signer, certificates);
    }

    private static char[] resolveKeyPassword(WebhookSubscriptionAuthConfiguration.KeySource keySource, WebhookSubscriptionAuthConfiguration.KeystoreOptions keystoreOptions) {
        // For PKCS12 the key password is always the store password and any configured key password
        // is ignored. JKS uses the key password when it is set and otherwise falls back to the
        // store password.
        if (keySource == WebhookSubscriptionAuthConfiguration.KeySource.PKCS12) {
            return keystoreOptions.getStorePassword().toCharArray();
        } else {
            String keyPassword = keystoreOptions.getKeyPassword();
            return keyPassword != null ? keyPassword.toCharArray() : keystoreOptions.getStorePassword().toCharArray();
        }

    }

    private static List<Base64> getCertificates(KeyStore keyStore, WebhookSubscriptionAuthConfiguration.KeystoreOptions keystoreOptions) throws KeyStoreException, CertificateEncodingException {
        // The chain is looked up by alias again; when the alias has no chain this is null and the
        // result is an empty list.
        var certs = keyStore.getCertificateChain(keystoreOptions.getAlias());

        // x5c values are base64-encoded DER certificates, not PEM strings
        ArrayList<Base64> certificateChain = new ArrayList<>();
        if (certs != null) {
            for (Certificate cert : certs) {
                certificateChain.add(Base64.encode(cert.getEncoded()));
            }
        }
        return certificateChain;
    }
}
