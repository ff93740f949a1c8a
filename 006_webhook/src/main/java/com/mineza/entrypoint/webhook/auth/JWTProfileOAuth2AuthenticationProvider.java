/*
 * Authenticates webhook requests with an OAuth2 access token obtained by presenting a signed JWT
 * as the client assertion. init validates the auth and JWT profile configuration, creates the
 * signer, and creates an AccessTokenProvider aimed at the profile's audience using the
 * subscription's SSL options. authenticate either reuses a cached token, or builds a header and
 * claims, signs them, and posts the form body through that provider; it then sets the
 * Authorization header. Clearing the token cache and closing the client are delegated to the
 * AccessTokenProvider.
 */
package com.mineza.entrypoint.webhook.auth;

import com.mineza.entrypoint.webhook.auth.signature.JWTSigner;
import com.mineza.entrypoint.webhook.configuration.WebhookEntrypointConnectorSubscriptionConfiguration;
import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionAuthConfiguration;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.RequestOptions;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JWTProfileOAuth2AuthenticationProvider extends AuthenticationProvider {

    /**
     * The UTC system clock drives both the JWT issue and expiry times and the cached token's
     * expiry.
     */
    private final Clock clock = Clock.systemUTC();
    private AccessTokenProvider accessTokenProvider;
    private JWTSigner jwtSigner;
    private WebhookSubscriptionAuthConfiguration.JwtProfile jwtProfile;

    @Override
    public AuthenticationProvider init(HttpExecutionContext ctx, WebhookEntrypointConnectorSubscriptionConfiguration config) {
        final var authConfig = config.getAuth();

        // Both validations run before the signer and token provider are built from the profile.
        authConfig.validate();

        this.jwtProfile = authConfig.getJwtProfileOauth2();

        jwtProfile.validate();

        this.jwtSigner = JWTSigner.getInstance(jwtProfile);

        // Passing a null client makes the provider build its own. The profile's audience serves
        // both as the token endpoint URL and as the JWT aud claim.
        this.accessTokenProvider = new AccessTokenProvider(ctx, jwtProfile.getAudience(), config.getSsl(), clock, null);

        return super.init(ctx, config);
    }

    @Override
    public Completable authenticate(Message message, RequestOptions requestOptions, WebhookSubscriptionAuthConfiguration authConfig) {
        // Check for token.
        // If token exists, use it.
        // Otherwise, need to generate a new JWT assertion
        // and then request for token.
        // then add that token to the requestOptions and carry on.
        return accessTokenProvider
            .getCachedToken()
            // Get a new one if there is no token.
            .switchIfEmpty(
                Single.defer(() -> {
                    // A new assertion, with a fresh issue time and expiry, is built only when no
                    // valid cached token exists.
                    final JWTClaimsSet claims = buildClaims();
                    final JWSHeader header = buildHeader();
                    final SignedJWT signedJWT = jwtSigner.sign(header, claims);
                    final String requestBody = buildRequestBody(signedJWT.serialize());
                    return accessTokenProvider.requestNewToken(message, requestBody);
                })
            )
            .flatMapCompletable(accessToken -> {
                // The header combines the token type and the token; for example, type "bearer"
                // with token "abc" gives "Bearer abc".
                requestOptions.putHeader(
                    HttpHeaders.AUTHORIZATION,
                    accessToken.asAuthHeader()
                );
                return Completable.complete();
            });
    }

    private JWSHeader buildHeader() {
        final JWSHeader.Builder builder = new JWSHeader
            .Builder(jwtProfile.getSignatureAlgorithm().getAlgorithm());

        // The kid header is added only when a key id is configured.
        if (jwtProfile.getKeyId() != null) {
            builder.keyID(jwtProfile.getKeyId());
        }

        // Don't add the chain if it is empty.
        if (jwtProfile.getX509CertChain() == WebhookSubscriptionAuthConfiguration.X509CertificateChain.X5C) {
            // Calc the X5C from the certificate.
            final List<Base64> chain = jwtSigner.getCertificates();
            if (!chain.isEmpty()) {
                builder.x509CertChain(chain);
            }
        }

        return builder.build();
    }

    private JWTClaimsSet buildClaims() {
        final Instant now = clock.instant();

        // The issue time and the expiry from calculateExpiry share the same instant.
        // serializeNullClaims(true) keeps claims such as a null subject in the serialized JWT
        // instead of dropping them.
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
                .issueTime(Date.from(now))
                .jwtID(this.jwtProfile.getOrGenerateJwtId())
                .issuer(this.jwtProfile.getIssuer())
                .subject(this.jwtProfile.getSubject())
                .audience(this.jwtProfile.getAudience())
                .expirationTime(Date.from(this.jwtProfile.calculateExpiry(now)))
                .serializeNullClaims(true);

        // Custom claims are added after the standard ones, so a custom claim with a standard name
        // replaces that value.
        addCustomClaims(builder);

        return builder.build();
    }

    public void addCustomClaims(JWTClaimsSet.Builder builder) {
        // A null claim list means no custom claims.
        if (this.jwtProfile.getCustomClaims() == null) {
            return;
        }

        this.jwtProfile.getCustomClaims().forEach(claim -> builder.claim(claim.getName(), claim.getValue()));
    }

    /**
     * Only the values are URL-encoded, and the LinkedHashMap keeps the order, for example
     * grant_type=client_credentials&client_assertion_type=urn%3Aietf%3Aparams%3Aoauth%3Aclient-assertion-type%3Ajwt-bearer&client_assertion=<jwt>.
     * The JWT's base64url characters and dots pass through unchanged.
     */
    private String buildRequestBody(String jwtString) {
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", GrantType.CLIENT_CREDENTIALS.getValue());
        params.put("client_assertion_type", GrantType.JWT_CLIENT_ASSERTION_TYPE.getValue());
        params.put("client_assertion", jwtString);

        return params.entrySet().stream()
            .map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"));
    }

    @Override
    public void invalidateToken() {
        this.accessTokenProvider.invalidateToken();
    }

    @Override
    public void close() {
        // The null check covers close() being called on an instance whose init never ran.
        if (this.accessTokenProvider != null) {
            this.accessTokenProvider.close();
        }
    }
}
