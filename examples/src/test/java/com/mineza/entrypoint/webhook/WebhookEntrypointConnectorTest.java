/*
 * Runs WebhookEntrypointConnector subscriptions against a local JDK HTTP server that records each
 * request and answers with queued statuses. Each test builds a connector from its own JSON and a
 * subscription context whose configuration points callbacks and token requests at that server. run
 * then drives handleRequest and handleResponse until the messages run out or an error stops them.
 * The server answers /token with a freshly numbered access token and any other path with the next
 * queued status, or 200. The tests cover delivery order and headers, OAuth2 token reuse and
 * renewal, retries and DLQ, interrupt flags, logging metrics, stopping and token request formats.
 */
package com.mineza.entrypoint.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.examples.host.ExampleContext;
import com.mineza.entrypoint.examples.host.ExampleNodeConfiguration;
import com.mineza.entrypoint.examples.host.ExampleRequest;
import com.mineza.entrypoint.webhook.auth.AuthenticationProvider;
import com.mineza.entrypoint.webhook.exception.GoAwayException;
import com.mineza.entrypoint.webhook.metrics.CallbackMetricsCollector;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.service.Subscription;
import io.gravitee.gateway.api.service.SubscriptionConfiguration;
import io.gravitee.gateway.core.component.CustomComponentProvider;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.gravitee.gateway.reactive.api.message.DefaultMessage;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.qos.Qos;
import io.gravitee.gateway.reactive.core.context.DefaultDeploymentContext;
import io.gravitee.gateway.reactive.core.context.DefaultExecutionContext;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.reporter.api.v4.metric.AdditionalMetric;
import io.reactivex.rxjava3.core.Flowable;
import io.vertx.core.http.RequestOptions;
import io.vertx.rxjava3.core.Vertx;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WebhookEntrypointConnectorTest {

    /**
     * A single Vert.x instance for the class, registered as a component for each connector and
     * closed after all tests.
     */
    private static final Vertx VERTX = Vertx.vertx();

    /** One request the local server received. */
    record Received(String path, String authorization, String tenant, String body) {}

    /**
     * Statuses the server hands out one by one to non-token requests; once the queue is empty it
     * answers 200.
     */
    private final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
    /**
     * Concurrent lists, because the server's handler thread fills them while the test thread reads
     * them.
     */
    private final List<Received> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Numbers the access tokens, so the first token issued in a test is t1 and the next t2.
     */
    private final AtomicInteger tokens = new AtomicInteger();
    private HttpServer server;
    private String base;
    private final CustomComponentProvider components = new CustomComponentProvider();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            received.add(new Received(path, exchange.getRequestHeaders().getFirst("Authorization"),
                exchange.getRequestHeaders().getFirst("X-Tenant"), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // Token requests never take a queued status, so the queue lines up with callback calls
            // only.
            boolean token = path.equals("/token");
            Integer status = token ? null : statuses.poll();
            // Each token answer carries a new token valid for 60 seconds; other paths answer ok,
            // which the logging test expects as the response body.
            byte[] answer = (token ? "{\"access_token\": \"t" + tokens.incrementAndGet() + "\", \"token_type\": \"bearer\", \"expires_in\": 60}" : "ok")
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status == null ? 200 : status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Vertx and the node Configuration go into the provider that both the deployment context
        // and each execution context use.
        components.add(Vertx.class, VERTX);
        components.add(Configuration.class, new ExampleNodeConfiguration());
    }

    @AfterEach
    void stopServer() {
        // Stopping at once frees the server, and the next test starts a new one on a new port.
        server.stop(0);
    }

    @AfterAll
    static void closeVertx() {
        VERTX.close().blockingAwait();
    }

    private WebhookEntrypointConnector connector(String configuration) {
        // The configuration here is connector-level; the per-subscription JSON is given separately
        // in subscription().
        return new WebhookEntrypointConnectorFactory(new PluginConfigurationHelper(null, new ObjectMapper()))
            .createConnector(new DefaultDeploymentContext().componentProvider(components), Qos.AUTO, configuration);
    }

    private DefaultExecutionContext subscription(String entrypointConfiguration, String... contents) {
        SubscriptionConfiguration configuration = new SubscriptionConfiguration();
        configuration.setEntrypointId("webhook");
        // {{server}} in the JSON is replaced by the local server's base URL.
        configuration.setEntrypointConfiguration(entrypointConfiguration.replace("{{server}}", base));
        Subscription subscription = new Subscription();
        subscription.setId("sub");
        subscription.setApplication("app");
        subscription.setConfiguration(configuration);
        DefaultExecutionContext ctx = ExampleContext.of(new ExampleRequest(HttpMethod.POST, "/", "/", Map.of(), null));
        ctx.componentProvider(components);
        // The subscription is handed over in this internal attribute; each message uses its text
        // as both id and content.
        ctx.setInternalAttribute("subscription", subscription);
        ctx.response().messages(Flowable.fromArray(contents).map(text -> DefaultMessage.builder().id(text).content(Buffer.buffer(text)).build()));
        return ctx;
    }

    /** Runs the subscription to the end of its messages; returns them, or the error that stopped it. */
    private Object run(WebhookEntrypointConnector connector, DefaultExecutionContext ctx) {
        // The messages are collected and put back as a new Flowable, so the list returned is made
        // of the same objects on which the connector marks errors and metrics; the connector must
        // match the context before it runs.
        List<Message> messages = ctx.response().messages().toList().blockingGet();
        ctx.response().messages(Flowable.fromIterable(messages));
        assertTrue(connector.matches(ctx));
        // handleResponse starts only after handleRequest completes; materialize turns a failure
        // into a value, so the error is returned instead of thrown.
        Throwable error = connector.handleRequest(ctx).andThen(connector.handleResponse(ctx)).materialize().blockingGet().getError();
        return error != null ? error : messages;
    }

    private List<String> callbackBodies() {
        // Bodies of callback requests only, leaving out token requests.
        return received.stream().filter(r -> r.path().equals("/callback")).map(Received::body).toList();
    }

    @Test
    void deliversEachMessageInOrderWithConfiguredHeaders() {
        // Messages arrive in order, and the configured header is sent with the callback.
        run(connector("{}"), subscription("""
            {"callbackUrl": "{{server}}/callback", "headers": [{"name": "X-Tenant", "value": "acme"}]}""", "one", "two"));
        assertEquals(List.of("one", "two"), callbackBodies());
        assertEquals("acme", received.getFirst().tenant());
    }

    @Test
    void oauth2TokenIsFetchedOnceAndRenewedAfterA401() {
        // The first callback gets 200, the second 401 and its retry 200; the token is fetched
        // once, reused for the second callback, and fetched again after the 401, while
        // initialDelaySeconds 0 keeps the retry immediate.
        statuses.addAll(List.of(200, 401, 200));
        run(connector("{}"), subscription("""
            {"callbackUrl": "{{server}}/callback", "retry": {"initialDelaySeconds": 0},
             "auth": {"type": "oauth2", "oauth2": {"endpoint": "{{server}}/token", "clientAuthMethod": "client_secret_basic",
               "clientId": "id", "clientSecret": "secret"}}}""", "one", "two"));
        assertEquals(List.of("/token", "/callback", "/callback", "/token", "/callback"), received.stream().map(Received::path).toList());
        assertEquals("grant_type=client_credentials", received.getFirst().body());
        // client_secret_basic puts the client credentials in a Basic Authorization header, leaving
        // only the grant type in the body.
        assertEquals("Basic aWQ6c2VjcmV0", received.getFirst().authorization());
        assertEquals(List.of("Bearer t1", "Bearer t1", "Bearer t2"),
            received.stream().filter(r -> r.path().equals("/callback")).map(Received::authorization).toList());
    }

    @Test
    void retriesUpToMaxAttemptsThenSendsToTheDlqAndGoesOn() {
        // With maxAttempts 3 the first message gets three 500s, the 200 goes to the second
        // message, and the 503 is left in the queue.
        statuses.addAll(List.of(500, 500, 500, 200, 503));
        // interruptConsumptionOnServerError false keeps consuming after a message fails, and
        // logging attaches the metrics checked below.
        Object outcome = run(connector("{\"interruptConsumptionOnServerError\": false, \"logging\": {\"enabled\": true}}"), subscription("""
            {"callbackUrl": "{{server}}/callback", "retry": {"maxAttempts": 3, "initialDelaySeconds": 0}}""", "one", "two"));
        assertEquals(List.of("one", "one", "one", "two"), callbackBodies());
        List<Message> messages = (List<Message>) outcome;
        // The exhausted message is marked as an error, flagged as sent to the DLQ and given a
        // retry count of 2, the attempts after the first.
        assertTrue(messages.getFirst().error());
        assertFalse(messages.getLast().error());
        Set<AdditionalMetric> metrics = messages.getFirst().internalAttribute("message.metrics.additional");
        assertTrue(metrics.contains(new AdditionalMetric.BooleanMetric(CallbackMetricsCollector.METRIC_WEBHOOK_DLQ, true)));
        assertTrue(metrics.contains(new AdditionalMetric.IntegerMetric(CallbackMetricsCollector.METRIC_WEBHOOK_RETRY_COUNT, 2)));

        received.clear();
        // The queue still holds the unused 503, so this single message fails once and, with No
        // Retry, is not sent again, yet the run goes on.
        run(connector("{\"interruptConsumptionOnServerError\": false}"), subscription("""
            {"callbackUrl": "{{server}}/callback", "retry": {"retryOption": "No Retry"}}""", "three"));
        assertEquals(List.of("three"), callbackBodies());
    }

    @Test
    void interruptFlagsStopConsumptionPerKindOfFailure() {
        // A 500 with interruptConsumptionOnServerError left unset stops consumption with a
        // GoAwayException after the first message.
        statuses.add(500);
        Object serverError = run(connector("{\"interruptConsumptionOnException\": false}"), subscription("""
            {"callbackUrl": "{{server}}/callback", "retry": {"retryOption": "No Retry"}}""", "one", "two"));
        assertInstanceOf(GoAwayException.class, serverError);
        assertEquals(List.of("one"), callbackBodies());

        received.clear();
        // A 404 still stops even with interruptConsumptionOnServerError false; client errors
        // follow interruptConsumptionOnException, which is left unset here.
        statuses.add(404);
        Object clientError = run(connector("{\"interruptConsumptionOnServerError\": false}"), subscription("""
            {"callbackUrl": "{{server}}/callback", "retry": {"retryOption": "No Retry"}}""", "one", "two"));
        assertInstanceOf(GoAwayException.class, clientError);

        received.clear();
        statuses.add(404);
        // With interruptConsumptionOnException false the same 404 no longer stops, so both
        // messages are sent and the run returns the message list.
        Object goesOn = run(connector("{\"interruptConsumptionOnServerError\": true, \"interruptConsumptionOnException\": false}"), subscription("""
            {"callbackUrl": "{{server}}/callback", "retry": {"retryOption": "No Retry"}}""", "one", "two"));
        assertInstanceOf(List.class, goesOn);
        assertEquals(List.of("one", "two"), callbackBodies());
    }

    @Test
    void attachesMetricsOnlyWhenLoggingIsEnabled() {
        // Logging is on with request and response payloads but without response headers: the
        // metrics hold the URL, the subscription and application ids, the status and both bodies,
        // and no response-headers entry.
        List<Message> logged = (List<Message>) run(connector("""
            {"logging": {"enabled": true, "request": {"payload": true}, "response": {"headers": false, "payload": true}}}"""),
            subscription("{\"callbackUrl\": \"{{server}}/callback\"}", "one"));
        Set<AdditionalMetric> metrics = logged.getFirst().internalAttribute("message.metrics.additional");
        assertTrue(metrics.contains(new AdditionalMetric.StringMetric(CallbackMetricsCollector.METRIC_WEBHOOK_URL, base + "/callback")));
        assertTrue(metrics.contains(new AdditionalMetric.KeywordMetric(CallbackMetricsCollector.METRIC_WEBHOOK_SUB_ID, "sub")));
        assertTrue(metrics.contains(new AdditionalMetric.KeywordMetric(CallbackMetricsCollector.METRIC_WEBHOOK_APP_ID, "app")));
        assertTrue(metrics.contains(new AdditionalMetric.IntegerMetric(CallbackMetricsCollector.METRIC_WEBHOOK_RESP_STATUS, 200)));
        assertTrue(metrics.contains(new AdditionalMetric.StringMetric(CallbackMetricsCollector.METRIC_WEBHOOK_REQ_BODY, "one")));
        assertTrue(metrics.contains(new AdditionalMetric.StringMetric(CallbackMetricsCollector.METRIC_WEBHOOK_RESP_BODY, "ok")));
        assertTrue(metrics.stream().noneMatch(m -> m.name().equals(CallbackMetricsCollector.METRIC_WEBHOOK_RESP_HEADERS)));

        // Without logging, the message gets no metrics attribute at all.
        List<Message> unlogged = (List<Message>) run(connector("{}"), subscription("{\"callbackUrl\": \"{{server}}/callback\"}", "two"));
        assertNull(unlogged.getFirst().internalAttribute("message.metrics.additional"));
    }

    @Test
    void stoppingClosesHttpClientsAndAuthenticationProviders() throws Exception {
        WebhookEntrypointConnector connector = connector("{}");
        DefaultExecutionContext ctx = subscription("""
            {"callbackUrl": "{{server}}/callback",
             "auth": {"type": "oauth2", "oauth2": {"endpoint": "{{server}}/token", "clientId": "id", "clientSecret": "s"}}}""", "one");
        run(connector, ctx);
        connector.stop();
        // The connector leaves its authentication provider and parsed subscription configuration
        // in these internal attributes, which is how the test reaches them.
        AuthenticationProvider provider = ctx.getInternalAttribute("webhook.authenticationProvider");
        // Invalidating the cached token makes authenticate ask for a new one, and after stop that
        // request ends in an error instead of a token.
        provider.invalidateToken();
        assertNotNull(provider.authenticate(DefaultMessage.builder().build(), new RequestOptions(),
            ((com.mineza.entrypoint.webhook.configuration.WebhookEntrypointConnectorSubscriptionConfiguration)
                ctx.getInternalAttribute("webhook.subscriptionConfiguration")).getAuth()).materialize().blockingGet().getError());
    }

    @Test
    void tokenRequestsCarryClientSecretPostCredentialsOrASignedAssertion() throws Exception {
        run(connector("{}"), subscription("""
            {"callbackUrl": "{{server}}/callback",
             "auth": {"type": "oauth2", "oauth2": {"endpoint": "{{server}}/token", "clientAuthMethod": "client_secret_post",
               "clientId": "id", "clientSecret": "s&t", "scopes": ["a", "b"]}}}""", "one"));
        // client_secret_post sends the credentials form-encoded in the body, with & as %26 and the
        // scopes joined by a space encoded as +; no Authorization header is sent.
        assertEquals("grant_type=client_credentials&client_id=id&client_secret=s%26t&scope=a+b", received.getFirst().body());
        assertNull(received.getFirst().authorization());

        received.clear();
        // HS256 needs a key of at least 256 bits, hence a secret of 32 bytes or more.
        String secret = "a-shared-secret-of-at-least-32-bytes!";
        run(connector("{}"), subscription("""
            {"callbackUrl": "{{server}}/callback",
             "auth": {"type": "jwtProfileOauth2", "jwtProfileOauth2": {"signatureAlgorithm": "HMAC_HS256", "keySource": "INLINE",
               "keyContent": "%s", "issuer": "gw", "subject": "client", "audience": "{{server}}/token", "keyId": "k1",
               "customClaims": [{"name": "tenant", "value": "acme"}]}}}""".formatted(secret), "one"));
        // The assertion is cut from the form body and URL-decoded before parsing; the test then
        // checks its HMAC signature with the shared secret, the key id, an audience equal to the
        // token endpoint, and the custom claim.
        String assertion = Arrays.stream(received.getFirst().body().split("&"))
            .filter(p -> p.startsWith("client_assertion=")).findFirst().orElseThrow().substring("client_assertion=".length());
        SignedJWT jwt = SignedJWT.parse(URLDecoder.decode(assertion, StandardCharsets.UTF_8));
        assertTrue(jwt.verify(new MACVerifier(secret.getBytes(StandardCharsets.UTF_8))));
        assertEquals("k1", jwt.getHeader().getKeyID());
        assertEquals(List.of(base + "/token"), jwt.getJWTClaimsSet().getAudience());
        assertEquals("acme", jwt.getJWTClaimsSet().getClaim("tenant"));
        // The token counter continues from the first run in this test, so the callback carries t2.
        assertEquals("Bearer t2", received.getLast().authorization());
    }
}
