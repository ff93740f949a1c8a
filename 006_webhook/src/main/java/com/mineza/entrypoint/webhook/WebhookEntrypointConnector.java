/*
 * Delivers a subscription's messages to its callback URL over HTTP POST. handleRequest reads the
 * subscription's webhook settings, builds its authentication provider and stores both in internal
 * attributes. handleResponse reads those attributes back, so it relies on handleRequest having run
 * first on the same context. It takes a client from the shared cache and sends the messages one
 * after another, each through deliver, attempt and send. A message that succeeds is acked. After
 * the last failed attempt the connector either stops consumption with a GoAwayException or marks
 * the message as an error and acks it. The client cache and every provider created are closed in
 * doStop.
 */
package com.mineza.entrypoint.webhook;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.webhook.auth.AuthenticationProvider;
import com.mineza.entrypoint.webhook.configuration.WebhookEntrypointConnectorConfiguration;
import com.mineza.entrypoint.webhook.configuration.WebhookEntrypointConnectorSubscriptionConfiguration;
import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionRetryConfiguration;
import com.mineza.entrypoint.webhook.exception.GoAwayException;
import com.mineza.entrypoint.webhook.exception.HttpServerErrorException;
import com.mineza.entrypoint.webhook.exception.MessageFailureException;
import com.mineza.entrypoint.webhook.exception.UnauthorizedException;
import com.mineza.entrypoint.webhook.metrics.CallbackMetricsCollector;

import io.gravitee.gateway.api.service.Subscription;
import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.ListenerType;
import io.gravitee.gateway.reactive.api.connector.entrypoint.async.HttpEntrypointAsyncConnector;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.qos.Qos;
import io.gravitee.gateway.reactive.api.qos.QosRequirement;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.plugin.mappers.HttpClientOptionsMapper;
import io.gravitee.plugin.mappers.HttpProxyOptionsMapper;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.RequestOptions;
import io.vertx.rxjava3.core.buffer.Buffer;
import io.vertx.rxjava3.core.http.HttpClient;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Pushes the messages of a subscription to its callback URL, one at a time, with the
 * subscription's authentication and retries.
 */
public class WebhookEntrypointConnector extends HttpEntrypointAsyncConnector {

    private static final Logger log = NodeLoggerFactory.getLogger(WebhookEntrypointConnector.class);

    /**
     * The connector only pushes messages for subscriptions and never serves a request or response
     * exchange itself.
     */
    static final Set<ConnectorMode> SUPPORTED_MODES = Set.of(ConnectorMode.SUBSCRIBE);
    static final ListenerType SUPPORTED_LISTENER_TYPE = ListenerType.SUBSCRIPTION;
    static final Set<Qos> SUPPORTED_QOS = Set.of(Qos.NONE, Qos.AUTO, Qos.AT_MOST_ONCE, Qos.AT_LEAST_ONCE);
    static final String ENTRYPOINT_ID = "webhook";
    static final String INTERNAL_ATTR_SUBSCRIPTION = "subscription";
    static final String INTERNAL_ATTR_SUBSCRIPTION_CONFIGURATION = "webhook.subscriptionConfiguration";
    static final String INTERNAL_ATTR_AUTHENTICATION_PROVIDER = "webhook.authenticationProvider";

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The QoS given at construction is reported as-is through qosRequirement.
     */
    private final Qos qos;
    private final WebhookEntrypointConnectorConfiguration configuration;
    /**
     * A single cache serves every subscription of this connector and is closed in doStop.
     */
    private final HttpClientCache httpClientCache = new HttpClientCache();
    /**
     * Providers are kept so that doStop can close them; the copy-on-write list lets handleRequest
     * add entries while doStop iterates.
     */
    private final List<AuthenticationProvider> authenticationProviders = new CopyOnWriteArrayList<>();

    public WebhookEntrypointConnector(DeploymentContext deploymentContext, Qos qos, WebhookEntrypointConnectorConfiguration configuration) {
        this.qos = qos;
        this.configuration = configuration;
    }

    @Override
    public String id() {
        return ENTRYPOINT_ID;
    }

    @Override
    public ListenerType supportedListenerType() {
        return SUPPORTED_LISTENER_TYPE;
    }

    @Override
    public Set<ConnectorMode> supportedModes() {
        return SUPPORTED_MODES;
    }

    @Override
    public QosRequirement qosRequirement() {
        return QosRequirement.builder().qos(qos).build();
    }

    @Override
    public int matchCriteriaCount() {
        return 0;
    }

    @Override
    public boolean matches(HttpExecutionContext ctx) {
        // Returns false when there is no subscription attribute, when it has no configuration, or
        // when the configuration belongs to another entrypoint id.
        Subscription subscription = ctx.getInternalAttribute(INTERNAL_ATTR_SUBSCRIPTION);
        return subscription != null
            && subscription.getConfiguration() != null
            && ENTRYPOINT_ID.equals(subscription.getConfiguration().getEntrypointId());
    }

    @Override
    public Completable handleRequest(HttpExecutionContext ctx) {
        // A failure to parse the settings or to initialise the provider errors this Completable,
        // and the attributes are then never set.
        return Completable.fromAction(() -> {
            Subscription subscription = ctx.getInternalAttribute(INTERNAL_ATTR_SUBSCRIPTION);
            // MAPPER ignores unknown properties, so extra fields in a subscription's settings do
            // not fail the parse.
            WebhookEntrypointConnectorSubscriptionConfiguration subscriptionConfiguration = MAPPER.readValue(
                subscription.getConfiguration().getEntrypointConfiguration(),
                WebhookEntrypointConnectorSubscriptionConfiguration.class
            );
            ctx.setInternalAttribute(INTERNAL_ATTR_SUBSCRIPTION_CONFIGURATION, subscriptionConfiguration);
            AuthenticationProvider authenticationProvider = AuthenticationProvider.forAuth(subscriptionConfiguration.getAuth())
                .init(ctx, subscriptionConfiguration);
            // The list gains one provider for each handled request and is emptied only in doStop.
            authenticationProviders.add(authenticationProvider);
            ctx.setInternalAttribute(INTERNAL_ATTR_AUTHENTICATION_PROVIDER, authenticationProvider);
        });
    }

    @Override
    public Completable handleResponse(HttpExecutionContext ctx) {
        // defer reads the attributes when the response is subscribed, after handleRequest stored
        // them; if they are missing, the dereferences below fail.
        return Completable.defer(() -> {
            Subscription subscription = ctx.getInternalAttribute(INTERNAL_ATTR_SUBSCRIPTION);
            WebhookEntrypointConnectorSubscriptionConfiguration subscriptionConfiguration =
                ctx.getInternalAttribute(INTERNAL_ATTR_SUBSCRIPTION_CONFIGURATION);
            AuthenticationProvider authenticationProvider = ctx.getInternalAttribute(INTERNAL_ATTR_AUTHENTICATION_PROVIDER);
            // HTTP and proxy options are mapped only when the connector configures them; otherwise
            // null is passed.
            HttpClient client = httpClientCache.getOrCreate(
                ctx,
                subscription.getId(),
                subscriptionConfiguration.getCallbackUrl(),
                subscriptionConfiguration.getSsl(),
                configuration.getHttpOptions() == null ? null : HttpClientOptionsMapper.INSTANCE.map(configuration.getHttpOptions()),
                configuration.getProxyOptions() == null ? null : HttpProxyOptionsMapper.INSTANCE.map(configuration.getProxyOptions())
            );
            // concatMap keeps the messages in order: the next one is sent once this one is done.
            return ctx
                .response()
                .messages()
                .concatMapCompletable(message -> deliver(ctx, client, subscriptionConfiguration, authenticationProvider, message));
        });
    }

    private Completable deliver(
        HttpExecutionContext ctx,
        HttpClient client,
        WebhookEntrypointConnectorSubscriptionConfiguration subscriptionConfiguration,
        AuthenticationProvider authenticationProvider,
        Message message
    ) {
        // Each message gets its own collector, so metrics do not mix between messages.
        CallbackMetricsCollector metrics = new CallbackMetricsCollector(ctx, configuration.getLogging());
        WebhookSubscriptionRetryConfiguration retry = subscriptionConfiguration.getRetry();
        // With retry off, one attempt is made, so the first failure is final.
        int maxAttempts = retry.isRetryOnFail() ? retry.getMaxAttempts() : 1;
        // Every attempt sends the same body, so it is converted and recorded once.
        Buffer body = message.content() == null ? Buffer.buffer() : Buffer.buffer(message.content().getBytes());
        metrics.requestPayload(body, 0);
        // Attempts are counted from 1, which is also the number that retryDelaySeconds expects.
        return attempt(client, subscriptionConfiguration, authenticationProvider, message, body, metrics, retry, 1, maxAttempts)
            .doOnComplete(() -> {
                metrics.complete(message);
                message.ack();
            })
            .onErrorResumeNext(error -> {
                // 5xx responses follow the server-error flag. Every other failure, including 401,
                // other non-2xx statuses and connection errors, follows the exception flag.
                boolean interrupt = error instanceof HttpServerErrorException
                    ? configuration.isInterruptConsumptionOnServerError()
                    : configuration.isInterruptConsumptionOnException();
                if (interrupt) {
                    log.warn("Stopping webhook consumption to {}: {}", subscriptionConfiguration.getCallbackUrl(), error.getMessage());
                    metrics.complete(message);
                    // Erroring here ends the concatMap stream, so later messages are not sent and
                    // this message is not acked.
                    return Completable.error(new GoAwayException());
                }
                // Otherwise the message is flagged as an error, counted as a DLQ entry and acked,
                // so consumption goes on with the next message.
                message.error(true);
                metrics.dlq(true);
                metrics.complete(message);
                message.ack();
                return Completable.complete();
            });
    }

    private Completable attempt(
        HttpClient client,
        WebhookEntrypointConnectorSubscriptionConfiguration subscriptionConfiguration,
        AuthenticationProvider authenticationProvider,
        Message message,
        Buffer body,
        CallbackMetricsCollector metrics,
        WebhookSubscriptionRetryConfiguration retry,
        int attempt,
        int maxAttempts
    ) {
        // Every failed send is recorded as a retry, including the last one.
        return send(client, subscriptionConfiguration, authenticationProvider, message, body, metrics).onErrorResumeNext(error -> {
            metrics.recordRetry(error);
            // With maxAttempts 3, failures 1 and 2 wait and try again, and failure 3 propagates to
            // deliver.
            if (attempt >= maxAttempts) {
                return Completable.error(error);
            }
            // The wait after attempt n is retryDelaySeconds(retry, n); defer builds the next
            // attempt only after the timer fires.
            return Completable
                .timer(retryDelaySeconds(retry, attempt), TimeUnit.SECONDS)
                .andThen(Completable.defer(() ->
                    attempt(client, subscriptionConfiguration, authenticationProvider, message, body, metrics, retry, attempt + 1, maxAttempts)
                ));
        });
    }

    private Completable send(
        HttpClient client,
        WebhookEntrypointConnectorSubscriptionConfiguration subscriptionConfiguration,
        AuthenticationProvider authenticationProvider,
        Message message,
        Buffer body,
        CallbackMetricsCollector metrics
    ) {
        // The request options are rebuilt for every attempt, so a token refetched after a 401 is
        // used by the next one.
        return Completable.defer(() -> {
            RequestOptions options = new RequestOptions().setMethod(HttpMethod.POST).setAbsoluteURI(subscriptionConfiguration.getCallbackUrl());
            if (subscriptionConfiguration.getHeaders() != null) {
                subscriptionConfiguration.getHeaders().forEach(header -> options.addHeader(header.getName(), header.getValue()));
            }
            // Authentication completes and may change options before the HTTP request is opened.
            return authenticationProvider
                .authenticate(message, options, subscriptionConfiguration.getAuth())
                .andThen(client.rxRequest(options))
                .flatMap(request -> {
                    metrics.request(request.getDelegate());
                    return request.rxSend(body);
                })
                .flatMapCompletable(response -> {
                    metrics.response(response.getDelegate());
                    // The whole body is read before the status is checked, so its payload can be
                    // recorded on failures too.
                    return response.rxBody().flatMapCompletable(responseBody -> {
                        if (metrics.isResponsePayloadEnabled()) {
                            metrics.responsePayload(responseBody);
                        }
                        int status = response.statusCode();
                        // 2xx succeeds, 401 gives UnauthorizedException, 500 and above give
                        // HttpServerErrorException, and any other status (such as 404) gives
                        // MessageFailureException.
                        if (status >= 200 && status < 300) {
                            return Completable.complete();
                        }
                        if (status == 401) {
                            // The token was refused: the next attempt fetches a new one.
                            authenticationProvider.invalidateToken();
                            return Completable.error(new UnauthorizedException(status));
                        }
                        if (status >= 500) {
                            return Completable.error(new HttpServerErrorException(status, responseBody.toString()));
                        }
                        return Completable.error(new MessageFailureException("Webhook entrypoint response status is " + status));
                    });
                });
        });
    }

    /**
     * The wait before the attempt after {@code attempt} (counted from 1): the initial delay times
     * the attempt (LINEAR) or doubled at each attempt (EXPONENTIAL), never above the maximum delay.
     */
    static long retryDelaySeconds(WebhookSubscriptionRetryConfiguration retry, int attempt) {
        // With an initial delay of 2 at attempt 3, LINEAR gives 6 and EXPONENTIAL gives 2 × 4 = 8,
        // both capped at the maximum delay. The shift is capped at 30.
        long delay = switch (retry.getRetryStrategy()) {
            case LINEAR -> retry.getInitialDelaySeconds() * attempt;
            case EXPONENTIAL -> retry.getInitialDelaySeconds() * (1L << Math.min(attempt - 1, 30));
        };
        return Math.min(delay, retry.getMaxDelaySeconds());
    }

    @Override
    protected void doStop() throws Exception {
        // The clients are closed first, then every provider created since start; the list is then
        // cleared.
        httpClientCache.close();
        authenticationProviders.forEach(AuthenticationProvider::close);
        authenticationProviders.clear();
        super.doStop();
    }
}
