/*
 * Obtains and caches OAuth2 access tokens by POSTing a form-encoded body to the target URL, which
 * also names the endpoint in error messages. requestNewToken returns the cached token if one
 * exists and has not expired. Otherwise it sends the request and parses the JSON response: a 2xx
 * status yields an AccessToken, any other status yields an UnauthorizedException. A successful
 * token is stored in the shared atomic reference, while a failed response clears it. For traceable
 * messages, a client span is opened on subscribe, linked to the real request, and ended with the
 * response or the error.
 */
package com.mineza.entrypoint.webhook.auth;

import com.mineza.entrypoint.webhook.exception.UnauthorizedException;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.tracing.message.TracingMessage;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.api.opentelemetry.Span;
import io.gravitee.node.api.opentelemetry.http.ObservableHttpClientRequest;
import io.gravitee.node.api.opentelemetry.http.ObservableHttpClientResponse;
import io.gravitee.node.vertx.client.http.VertxHttpClientFactory;
import io.gravitee.plugin.configurations.ssl.SslOptions;
import io.gravitee.plugin.mappers.SslOptionsMapper;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.smallrye.mutiny.tuples.Tuple2;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.RequestOptions;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpClient;
import io.vertx.rxjava3.core.http.HttpClientRequest;
import io.vertx.rxjava3.core.http.HttpClientResponse;

import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

public class AccessTokenProvider {

    private static final String TOKEN_TYPE_KEY = "token_type";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String EXPIRES_IN_KEY = "expires_in";
    private static final String ERROR_KEY = "error";
    private static final String ERROR_DESCRIPTION_KEY = "error_description";

    private final HttpExecutionContext ctx;
    private final String audience;
    private final SslOptions sslOptions;
    private final Clock clock;
    private final HttpClient httpClient;
    /**
     * Holds the latest token across calls, where null means no token. It is set on each successful
     * request and cleared by handleError or invalidateToken.
     */
    private final AtomicReference<AccessToken> accessTokenRef = new AtomicReference<>();

    public AccessTokenProvider(
            final HttpExecutionContext ctx,
            final String targetUrl,
            final SslOptions sslOptions,
            final Clock clock,
            final HttpClient httpClient
    ) {
        this.ctx = ctx;
        this.audience = targetUrl;
        this.sslOptions = sslOptions;
        this.clock = clock;
        // A null client makes the provider build its own from the context's Vert.x instance, node
        // configuration and SSL options. close() closes whichever client is held, including one
        // passed in.
        this.httpClient = httpClient != null ? httpClient : buildHttpClient();
    }

    /**
     * A token whose expiresAt is null never counts as expired, so it stays cached until
     * invalidated.
     */
    public Maybe<AccessToken> getCachedToken() {
        final AccessToken accessToken = accessTokenRef.get();
        return accessToken != null && !accessToken.isExpired(clock)
                ? Maybe.just(accessToken)
                : Maybe.empty();
    }

    public Single<AccessToken> requestNewToken(final Message message, final String body) {
        return requestNewToken(message, body, null);
    }

    /**
     * authorizationHeader is optional. The two-argument overload passes null, and then no
     * Authorization header is sent.
     */
    public Single<AccessToken> requestNewToken(final Message message, final String body, final String authorizationHeader) {
        final RequestOptions options = new RequestOptions()
                .setMethod(HttpMethod.POST)
                .setURI(audience);

        // A fresh holder per call carries the span from trace() to sendRequest, handleResponse and
        // traceError. It stays empty for untraceable messages, and each of those steps then skips
        // tracing.
        final AtomicReference<Tuple2<ObservableHttpClientRequest, Span>> spanRef = new AtomicReference<>();

        // The cache is checked again here, so a token stored since the caller last looked is
        // reused and no request is sent. Single.defer delays building the HTTP request until the
        // cache turns out empty. doOnSubscribe runs as the chain is subscribed, ahead of the
        // asynchronous request result, so the span exists before sendRequest and handleResponse
        // read it.
        return getCachedToken()
                .switchIfEmpty(
                        Single.defer(() -> httpClient
                                .rxRequest(options)
                                .flatMap(request -> sendRequest(body, authorizationHeader, request, spanRef))
                                .flatMap(response -> handleResponse(response, spanRef))
                                .doOnSubscribe(d -> trace(message, options, spanRef))
                                .doOnError(t -> traceError(t, spanRef))
                                .doOnSuccess(accessTokenRef::set)
                        )
                );
    }

    private Single<HttpClientResponse> sendRequest(final String body, final String authorizationHeader, final HttpClientRequest request,
            final AtomicReference<Tuple2<ObservableHttpClientRequest, Span>> spanRef) {
        final Tuple2<ObservableHttpClientRequest, Span> tuple = spanRef.get();
        if (tuple != null) {
            // trace() built the request wrapper from the options alone, so it is given the
            // underlying Vert.x request once that exists.
            tuple.getItem1().httpClientRequest(request.getDelegate());
        }
        // The caller must supply an already form-encoded body; this only declares the content
        // type.
        request.putHeader(HttpHeaders.CONTENT_TYPE, HttpHeaders.APPLICATION_X_WWW_FORM_URLENCODED);
        if (authorizationHeader != null) {
            request.putHeader(HttpHeaders.AUTHORIZATION, authorizationHeader);
        }
        return request.rxSend(body);
    }

    private Single<AccessToken> handleResponse(final HttpClientResponse httpResponse, final AtomicReference<Tuple2<ObservableHttpClientRequest, Span>> spanRef) {
        final Tuple2<ObservableHttpClientRequest, Span> tuple = spanRef.get();
        if (tuple != null) {
            // The span ends as soon as the response arrives, before the body is read.
            ObservableHttpClientResponse observableHttpClientResponse = new ObservableHttpClientResponse(httpResponse.getDelegate());
            ctx.getTracer().endWithResponse(tuple.getItem2(), observableHttpClientResponse);
        }
        // The status is captured before the body is read so that both branches below can use it.
        final int statusCode = httpResponse.statusCode();
        return httpResponse.rxBody().flatMap(buffer -> {
            try {
                final JsonObject jsonBody = buffer.toJsonObject();
                if (isSuccessful(statusCode)) {
                    return handleSuccess(jsonBody);
                } else {
                    return handleError(jsonBody, statusCode);
                }
            } catch (DecodeException e) {
                final JsonObject error = new JsonObject();
                error.put(ERROR_KEY, "Failed to decode")
                        .put(ERROR_DESCRIPTION_KEY, e.getMessage());
                return handleError(error, statusCode);
            }
        });
    }

    /**
     * Any status from 200 to 299 counts as success. For example, 204 succeeds, while 301 and 401
     * go to handleError.
     */
    private static boolean isSuccessful(final int statusCode) {
        return statusCode >= 200 && statusCode <= 299;
    }

    /**
     * Clears the cached token before building the failure, and missing fields read "unknown". For
     * example, a 401 response with only {"error":"invalid_client"} gives "... 401 invalid_client -
     * unknown".
     */
    private Single<AccessToken> handleError(final JsonObject jsonBody, final int statusCode) {
        invalidateToken();
        final String error = jsonBody.containsKey(ERROR_KEY)
                ? jsonBody.getString(ERROR_KEY)
                : "unknown";
        final String description = jsonBody.containsKey(ERROR_DESCRIPTION_KEY)
                ? jsonBody.getString(ERROR_DESCRIPTION_KEY)
                : "unknown";
        return Single.error(new UnauthorizedException(
            String.format("OAuth2 token acquisition failed at %s: %d %s - %s", audience, statusCode, error, description)
        ));
    }

    /**
     * Both access_token and token_type are required, and access_token is checked first, so a
     * response missing both reports access_token. expires_in is optional: 3600 at instant T gives
     * T plus 3600 seconds, and absence gives a token that never expires. Both values are trimmed
     * before use.
     */
    private Single<AccessToken> handleSuccess(final JsonObject jsonBody) {
        final String type = jsonBody.getString(TOKEN_TYPE_KEY);
        final String token = jsonBody.getString(ACCESS_TOKEN_KEY);
        if (token == null) {
            return Single.error(new UnauthorizedException("access_token missing from auth server response"));
        }
        if (type == null) {
            return Single.error(new UnauthorizedException("token_type missing from auth server response"));
        }
        final Long expiresIn = jsonBody.getLong(EXPIRES_IN_KEY);
        final Instant expiresAt = expiresIn == null ? null
                : clock.instant().plusSeconds(expiresIn);

        return Single.just(new AccessToken(token.trim(), type.trim(), expiresAt));
    }

    private void trace(final Message message, final RequestOptions options, final AtomicReference<Tuple2<ObservableHttpClientRequest, Span>> spanRef) {
        // Spans are created only for a TracingMessage that reports itself traceable. The parent
        // comes from the message's internal attribute "message.tracing.span".
        if (message instanceof TracingMessage tracingMessage && tracingMessage.isTraceable()) {
            final ObservableHttpClientRequest observableHttpClientRequest = new ObservableHttpClientRequest(options);
            final Span requestSpan = ctx
                    .getTracer()
                    .startSpanWithParentFrom(
                            tracingMessage.internalAttribute("message.tracing.span"),
                            observableHttpClientRequest
                    );
            spanRef.set(Tuple2.of(observableHttpClientRequest, requestSpan));
        }
    }

    private void traceError(final Throwable throwable, final AtomicReference<Tuple2<ObservableHttpClientRequest, Span>> spanRef) {
        final Tuple2<ObservableHttpClientRequest, Span> tuple = spanRef.get();
        if (tuple != null) {
            ctx.getTracer().endOnError(tuple.getItem2(), throwable);
        }
    }

    /**
     * The built client uses the target URL as its default target and the plugin SSL options mapped
     * to the client's format.
     */
    private HttpClient buildHttpClient() {
        return VertxHttpClientFactory
                .builder()
                .vertx(ctx.getComponent(Vertx.class))
                .nodeConfiguration(ctx.getComponent(Configuration.class))
                .sslOptions(SslOptionsMapper.INSTANCE.map(sslOptions))
                .defaultTarget(audience)
                .build()
                .createHttpClient();
    }

    public void invalidateToken() {
        accessTokenRef.set(null);
    }

    public void close() {
        if (httpClient != null) {
            httpClient.close();
        }
    }
}
