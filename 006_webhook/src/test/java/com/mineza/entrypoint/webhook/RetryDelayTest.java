package com.mineza.entrypoint.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mineza.entrypoint.webhook.configuration.RetryStrategy;
import com.mineza.entrypoint.webhook.configuration.WebhookSubscriptionRetryConfiguration;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class RetryDelayTest {

    private static List<Long> delays(RetryStrategy strategy) {
        var retry = WebhookSubscriptionRetryConfiguration.builder().retryStrategy(strategy).initialDelaySeconds(3L).maxDelaySeconds(20L).build();
        return IntStream.rangeClosed(1, 5).mapToObj(attempt -> WebhookEntrypointConnector.retryDelaySeconds(retry, attempt)).toList();
    }

    @Test
    void linearAndExponentialDelaysAreCappedAtTheMaximum() {
        assertEquals(List.of(3L, 6L, 9L, 12L, 15L), delays(RetryStrategy.LINEAR));
        assertEquals(List.of(3L, 6L, 12L, 20L, 20L), delays(RetryStrategy.EXPONENTIAL));
    }
}
