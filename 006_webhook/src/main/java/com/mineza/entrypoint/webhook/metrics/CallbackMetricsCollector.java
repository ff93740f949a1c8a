/*
 * Gathers data about one webhook delivery and, when logging is enabled, turns it into a set of
 * additional metrics attached to the message. The caller sets the request, response, payloads and
 * dead-letter flag as delivery proceeds, and calls recordRetry for each failed attempt. Last, it
 * calls complete, which stamps the end time and builds the metrics. The subscription and its
 * webhook configuration are read once from context attributes at construction, and the logging
 * flags decide which headers and bodies are included.
 */
package com.mineza.entrypoint.webhook.metrics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.webhook.configuration.Logging;
import com.mineza.entrypoint.webhook.configuration.WebhookEntrypointConnectorSubscriptionConfiguration;
import com.mineza.entrypoint.webhook.exception.HttpServerErrorException;

import io.gravitee.definition.jackson.datatype.GraviteeMapper;
import io.gravitee.gateway.api.service.Subscription;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.reporter.api.v4.metric.AdditionalMetric;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpResponseHead;
import io.vertx.rxjava3.core.buffer.Buffer;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.springframework.core.NestedExceptionUtils;

/**
 * This class contains all data related to webhook callback metrics and computes all of them for one delivery.
 */
@Accessors(fluent = true, chain = true)
public class CallbackMetricsCollector {

    private static final ObjectMapper JSON = new GraviteeMapper(false);
    /**
     * The prefix of each key matches the type of metric it is recorded with, e.g.
     * long_webhook_resp-time is a LongMetric and bool_webhook_dlq a BooleanMetric.
     */
    public static final String METRIC_WEBHOOK_URL = "string_webhook_url";
    public static final String METRIC_WEBHOOK_APP_ID = "keyword_webhook_app-id";
    public static final String METRIC_WEBHOOK_SUB_ID = "keyword_webhook_sub-id";
    public static final String METRIC_WEBHOOK_REQ_METHOD = "string_webhook_req-method";
    public static final String METRIC_WEBHOOK_REQ_TIMESTAMP = "long_webhook_req-timestamp";
    public static final String METRIC_WEBHOOK_REQ_HEADERS = "json_webhook_req-headers";
    public static final String METRIC_WEBHOOK_REQ_BODY = "string_webhook_req-body";
    public static final String METRIC_WEBHOOK_RESP_TIME = "long_webhook_resp-time";
    public static final String METRIC_WEBHOOK_RESP_STATUS = "int_webhook_resp-status";
    public static final String METRIC_WEBHOOK_RESP_HEADERS = "json_webhook_resp-headers";
    public static final String METRIC_WEBHOOK_RESP_BODY = "string_webhook_resp-body";
    public static final String METRIC_WEBHOOK_RESP_BODY_SIZE = "int_webhook_resp-body-size";
    public static final String METRIC_WEBHOOK_RETRY_COUNT = "int_webhook_retry-count";
    public static final String METRIC_WEBHOOK_RETRY_TIMELINE = "json_webhook_retry-timeline";
    public static final String METRIC_WEBHOOK_DLQ = "bool_webhook_dlq";
    public static final String METRIC_WEBHOOK_LAST_ERROR = "string_webhook_last-error";

    @Setter
    private HttpClientRequest request;
    @Setter
    private HttpClientResponse response;
    /**
     * Boxed so it can stay unset; an unset flag is reported as false.
     */
    @Setter
    private Boolean dlq;

    private Buffer requestPayload;
    @Setter
    private Buffer responsePayload;
    @Setter
    private String lastError;

    /**
     * Set when the collector is created; it is the request timestamp and the base for both the
     * response time and the first retry's duration.
     */
    @Getter
    private final Instant start = Instant.now();

    private Instant end;
    private final Logging logging;
    @Getter
    private final List<RetryAttempt> retryTimeline;
    private final WebhookEntrypointConnectorSubscriptionConfiguration subscriptionConfiguration;
    private final Subscription subscription;

    /**
     * A null logging config is replaced by a default-built one so the logging checks never
     * dereference null; both context attributes must be present, since the metrics read them
     * without null checks.
     */
    public CallbackMetricsCollector(HttpExecutionContext ctx, Logging logging) {
        this.logging = logging == null ? Logging.builder().build() : logging;
        this.retryTimeline = new ArrayList<>();
        this.subscriptionConfiguration = ctx.getInternalAttribute("webhook.subscriptionConfiguration");
        this.subscription = ctx.getInternalAttribute("subscription");
    }

    /**
     * The status comes from an HttpServerErrorException or is 0 otherwise; the reason is the
     * message stored by error, and the duration runs from the previous attempt, or from start for
     * the first.
     */
    public void recordRetry(Throwable throwable) {
        int status = 0;
        if (throwable instanceof HttpServerErrorException httpServerErrorException) {
            status = httpServerErrorException.getHttpStatusCode();
        }
        error(throwable);
        Instant beginning = start;
        if (!retryTimeline.isEmpty()) {
            beginning = Instant.ofEpochMilli(retryTimeline.getLast().timestamp);
        }
        Instant now = Instant.now();
        // Example: with start at 1000 ms and failures at 1300 and 1800, attempts 1 and 2 get
        // durations 300 and 500; attempt numbers are 1-based from the list size.
        retryTimeline.add(new RetryAttempt(retryTimeline.size() + 1, now.toEpochMilli(), status, (int) Duration.between(beginning, now).toMillis(), lastError));
    }

    /**
     * A limit of zero or less keeps the whole body; otherwise only the first maxLoggingPayloadSize
     * bytes are kept, e.g. a 10-byte body with limit 4 keeps bytes 0 to 3. The body must not be
     * null.
     */
    public void requestPayload(Buffer requestBody, int maxLoggingPayloadSize) {
        if (maxLoggingPayloadSize > 0 && requestBody.length() > maxLoggingPayloadSize) {
            this.requestPayload = requestBody.slice(0, maxLoggingPayloadSize);
        } else {
            this.requestPayload = requestBody;
        }
    }

    public void error(String error) {
        this.lastError = error;
    }

    public void error(Throwable throwable) {
        // Uses the deepest cause so the logged error names the underlying failure rather than a
        // wrapper; with no cause, the throwable's own message is used, which may be null.
        Throwable cause = NestedExceptionUtils.getMostSpecificCause(throwable);
        this.lastError = cause.getMessage();
    }

    /**
     * Lets the caller skip capturing the response body when it would not be logged.
     */
    public boolean isResponsePayloadEnabled() {
        return logging.getResponse().isPayload();
    }

    /**
     * Must be called last: end is set here and the metrics read it, so anything set afterwards is
     * left out.
     */
    public void complete(Message message) {
        this.end = Instant.now();
        if (logging.isEnabled()) {
            message.internalAttribute("message.metrics.additional", computeAdditionalMetrics());
        }
    }

    /**
     * Compute all additional webhook metrics
     */
    private Set<AdditionalMetric> computeAdditionalMetrics() {
        // A JSON serialization failure is rethrown as an unchecked IllegalArgumentException, so it
        // propagates out of complete.
        try {
            Set<AdditionalMetric> additionalMetrics = new HashSet<>();
            additionalMetrics.add(new AdditionalMetric.StringMetric(METRIC_WEBHOOK_URL, subscriptionConfiguration.getCallbackUrl()));
            additionalMetrics.add(new AdditionalMetric.KeywordMetric(METRIC_WEBHOOK_APP_ID, subscription.getApplication()));
            additionalMetrics.add(new AdditionalMetric.KeywordMetric(METRIC_WEBHOOK_SUB_ID, subscription.getId()));
            additionalMetrics.add(new AdditionalMetric.StringMetric(METRIC_WEBHOOK_REQ_METHOD, "POST"));
            additionalMetrics.add(new AdditionalMetric.LongMetric(METRIC_WEBHOOK_REQ_TIMESTAMP, start.toEpochMilli()));
            additionalMetrics.add(new AdditionalMetric.LongMetric(METRIC_WEBHOOK_RESP_TIME, Duration.between(start, end).toMillis()));
            additionalMetrics.add(new AdditionalMetric.IntegerMetric(METRIC_WEBHOOK_RESP_STATUS, Optional.ofNullable(this.response).map(HttpResponseHead::statusCode).orElse(0)));
            additionalMetrics.add(new AdditionalMetric.JSONMetric(METRIC_WEBHOOK_RETRY_TIMELINE, JSON.writeValueAsString(this.retryTimeline)));
            // One entry is left out of the count: three recorded failures give 2, and an empty
            // timeline gives 0.
            additionalMetrics.add(new AdditionalMetric.IntegerMetric(METRIC_WEBHOOK_RETRY_COUNT, this.retryTimeline.isEmpty() ? 0 : retryTimeline.size() - 1));
            additionalMetrics.add(new AdditionalMetric.BooleanMetric(METRIC_WEBHOOK_DLQ, Boolean.TRUE.equals(dlq)));

            // Request data is logged only when a request was set, and each part only when its
            // logging flag is on.
            if (request != null) {
                // Request headers
                if (logging.getRequest().isHeaders()) {
                    additionalMetrics.add(new AdditionalMetric.JSONMetric(METRIC_WEBHOOK_REQ_HEADERS, JSON.writeValueAsString(commaSeparatedValues(request.headers()))));
                }

                // Request body
                if (logging.getRequest().isPayload()) {
                    additionalMetrics.add(new AdditionalMetric.StringMetric(METRIC_WEBHOOK_REQ_BODY, Optional.ofNullable(requestPayload).map(Buffer::toString).orElse("")));
                }
            }

            if (response != null) {
                // Response headers
                if (logging.getResponse().isHeaders()) {
                    additionalMetrics.add(new AdditionalMetric.JSONMetric(METRIC_WEBHOOK_RESP_HEADERS, JSON.writeValueAsString(commaSeparatedValues(response.headers()))));
                }

                // Response body
                if (logging.getResponse().isPayload()) {
                    additionalMetrics.add(new AdditionalMetric.StringMetric(METRIC_WEBHOOK_RESP_BODY, Optional.ofNullable(responsePayload).map(Buffer::toString).orElse("")));
                }
                // The body size is recorded whenever a response is set, regardless of the payload
                // flag, and is 0 when no response body was captured.
                additionalMetrics.add(new AdditionalMetric.IntegerMetric(METRIC_WEBHOOK_RESP_BODY_SIZE, Optional.ofNullable(responsePayload).map(Buffer::length).orElse(0)));
            }

            if (this.lastError != null) {
                additionalMetrics.add(new AdditionalMetric.StringMetric(METRIC_WEBHOOK_LAST_ERROR, this.lastError));
            }
            return additionalMetrics;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Unable to serialize some metrics data into JSON", e);
        }
    }

    /**
     * Joins repeated headers into one comma-separated value per name in entry order, e.g. two
     * Accept entries a and b become Accept: a,b.
     */
    private Map<String, String> commaSeparatedValues(MultiMap headers) {
        return headers.entries().stream().collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(Map.Entry::getValue, Collectors.joining(","))));
    }

    /**
     * One retry timeline entry, serialized by Jackson, with the timestamp in epoch milliseconds
     * and the duration in milliseconds since the previous entry or start.
     */
    record RetryAttempt(int attempt, long timestamp, int status, int duration, String reason) {
    }
}
