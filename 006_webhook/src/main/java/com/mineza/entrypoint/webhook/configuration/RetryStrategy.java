/*
 * Lists the retry strategies a subscription's retry configuration can select.
 */
package com.mineza.entrypoint.webhook.configuration;

public enum RetryStrategy {
    LINEAR,
    EXPONENTIAL,
}
