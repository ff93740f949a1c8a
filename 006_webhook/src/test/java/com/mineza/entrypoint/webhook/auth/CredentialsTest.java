package com.mineza.entrypoint.webhook.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.webhook.auth.signature.JWTSigner;
import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionAuthConfiguration;
import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionAuthConfiguration.JwtProfile;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import io.gravitee.gateway.reactive.api.message.DefaultMessage;
import io.vertx.core.http.RequestOptions;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static WebhookSubscriptionAuthConfiguration auth(String json) throws Exception {
        return MAPPER.readValue(json, WebhookSubscriptionAuthConfiguration.class);
    }

    private static JwtProfile profile(String json) throws Exception {
        return MAPPER.readValue(json, JwtProfile.class);
    }

    private static String header(AuthenticationProvider provider, WebhookSubscriptionAuthConfiguration auth) {
        RequestOptions options = new RequestOptions();
        provider.authenticate(DefaultMessage.builder().build(), options, auth).blockingAwait();
        return options.getHeaders() == null ? null : options.getHeaders().get("Authorization");
    }

    private static SignedJWT sign(JwtProfile profile) {
        return JWTSigner.getInstance(profile).sign(
            new JWSHeader(profile.getSignatureAlgorithm().getAlgorithm()), new JWTClaimsSet.Builder().subject("s").build());
    }

    @Test
    void providersAddTheirHeaderPerAuthType() throws Exception {
        var basic = auth("{\"type\": \"basic\", \"basic\": {\"username\": \"alice\", \"password\": \"pä:ss\"}}");
        assertEquals("Basic " + Base64.getEncoder().encodeToString("alice:pä:ss".getBytes("UTF-8")),
            header(AuthenticationProvider.forAuth(basic), basic));
        var token = auth("{\"type\": \"token\", \"token\": {\"value\": \"abc\"}}");
        assertEquals("Bearer abc", header(AuthenticationProvider.forAuth(token), token));
        assertEquals(null, header(AuthenticationProvider.forAuth(null), null));
    }

    @Test
    void validationRejectsSetupsThatCannotWork() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> auth("{\"type\": \"oauth2\"}").validate());
        assertThrows(IllegalArgumentException.class, () -> auth("{}").validate());
        auth("{\"type\": \"none\"}").validate();
        assertThrows(IllegalArgumentException.class, () -> profile(
            "{\"signatureAlgorithm\": \"HMAC_HS256\", \"keySource\": \"PEM\", \"keyFilePath\": \"k\", \"audience\": \"a\"}").validate());
        assertThrows(IllegalArgumentException.class, () -> profile(
            "{\"signatureAlgorithm\": \"RSA_RS256\", \"keySource\": \"PKCS12\", \"keyFilePath\": \"k\", \"audience\": \"a\"}").validate());
        assertThrows(IllegalArgumentException.class, () -> profile(
            "{\"signatureAlgorithm\": \"RSA_RS256\", \"keySource\": \"INLINE\"}").validate());
    }

    @Test
    void hmacSignerUsesThePlainOrBase64Secret() throws Exception {
        String secret = "0123456789abcdef".repeat(3);
        SignedJWT plain = sign(profile("{\"signatureAlgorithm\": \"HMAC_HS384\", \"keySource\": \"INLINE\", \"keyContent\": \"" + secret + "\"}"));
        assertEquals(JWSAlgorithm.HS384, plain.getHeader().getAlgorithm());
        assertTrue(plain.verify(new MACVerifier(secret)));
        String encoded = Base64.getEncoder().encodeToString(secret.getBytes());
        assertTrue(sign(profile("{\"signatureAlgorithm\": \"HMAC_HS256\", \"keySource\": \"INLINE\", \"secretBase64Encoded\": true, \"keyContent\": \""
            + encoded + "\"}")).verify(new MACVerifier(secret)));
    }

    @Test
    void rsaSignerReadsAPemFile(@TempDir Path dir) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Path pem = dir.resolve("key.pem");
        Files.writeString(pem, "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded())
            + "\n-----END PRIVATE KEY-----\n-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
            + "\n-----END PUBLIC KEY-----\n");
        JwtProfile profile = profile("{\"signatureAlgorithm\": \"RSA_RS256\", \"keySource\": \"PEM\", \"keyFilePath\": \"" + pem + "\"}");
        assertTrue(sign(profile).verify(new RSASSAVerifier((RSAPublicKey) keys.getPublic())));
        assertTrue(JWTSigner.getInstance(profile).getCertificates().isEmpty());
    }

    @Test
    void rsaSignerReadsAPkcs12KeystoreWithItsCertificateChain(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("store.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "signing", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=webhook", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        JwtProfile profile = profile("{\"signatureAlgorithm\": \"RSA_RS256\", \"keySource\": \"PKCS12\", \"keyFilePath\": \"" + store
            + "\", \"keystoreOptions\": {\"alias\": \"signing\", \"storePassword\": \"changeit\"}}");
        JWTSigner signer = JWTSigner.getInstance(profile);
        assertEquals(1, signer.getCertificates().size());
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(signer.getCertificates().getFirst().decode()));
        assertTrue(sign(profile).verify(new RSASSAVerifier((RSAPublicKey) certificate.getPublicKey())));

        profile.getKeystoreOptions().setAlias("missing");
        assertThrows(IllegalArgumentException.class, () -> JWTSigner.getInstance(profile));
        profile.getKeystoreOptions().setAlias("signing");
        profile.getKeystoreOptions().setStorePassword("wrong");
        assertFalse(assertThrows(IllegalArgumentException.class, () -> JWTSigner.getInstance(profile)).getMessage().isEmpty());
    }
}
