/*
 * Retry settings for one webhook subscription, defaulting to a linear strategy, three attempts, a
 * 10-second initial delay and a 30-second maximum delay.
 */
package com.mineza.entrypoint.webhook.configuration;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WebhookSubscriptionRetryConfiguration {

    public static final int DEFAULT_MAX_ATTEMPTS = 3;
    public static final long DEFAULT_INITIAL_DELAY = 10;
    public static final long DEFAULT_MAX_DELAY = 30;

    public static final String NO_RETRY = "No Retry";

    // Derived from retryOption, so it has no setter of its own
    @Setter(AccessLevel.NONE)
    @Builder.Default
    private boolean retryOnFail = true;

    @Builder.Default
    private RetryStrategy retryStrategy = RetryStrategy.LINEAR;

    @Builder.Default
    private Integer maxAttempts = DEFAULT_MAX_ATTEMPTS;

    @Builder.Default
    private Long initialDelaySeconds = DEFAULT_INITIAL_DELAY;

    @Builder.Default
    private Long maxDelaySeconds = DEFAULT_MAX_DELAY;

    private String retryOption;

    /**
     * Also recomputes retryOnFail: only "No Retry", compared ignoring case, switches retry off, so
     * "no retry" gives false while null or any other text gives true.
     */
    public void setRetryOption(String retryOption) {
        this.retryOption = retryOption;
        this.retryOnFail = !NO_RETRY.equalsIgnoreCase(retryOption);
    }
}
