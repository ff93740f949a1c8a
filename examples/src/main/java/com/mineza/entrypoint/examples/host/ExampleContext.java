/*
 * The host's part for the examples: the gateway's own execution context around an example
 * request, with the metrics the gateway records into.
 */
package com.mineza.entrypoint.examples.host;

import io.gravitee.gateway.reactive.core.context.DefaultExecutionContext;
import io.gravitee.reporter.api.v4.metric.Metrics;

public final class ExampleContext {

    private ExampleContext() {}

    public static DefaultExecutionContext of(ExampleRequest request) {
        DefaultExecutionContext ctx = new DefaultExecutionContext(request, new ExampleResponse());
        ctx.metrics(new Metrics());
        return ctx;
    }
}
