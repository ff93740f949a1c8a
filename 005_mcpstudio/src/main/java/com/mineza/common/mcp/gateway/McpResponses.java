package com.mineza.common.mcp.gateway;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;

/**
 * Writes a JSON-RPC answer on the response of an execution context.
 */
public final class McpResponses {

    /** Request metric holding the JSON-RPC error code of the answer. */
    public static final String METRIC_ERROR_CODE = "keyword_mcp-proxy_error-code";

    private McpResponses() {}

    public static Response of(HttpExecutionContext ctx, String body) {
        return new Response(ctx, body);
    }

    public static final class Response {

        private final HttpExecutionContext ctx;
        private final String body;
        private int status = 200;

        private Response(HttpExecutionContext ctx, String body) {
            this.ctx = ctx;
            this.body = body;
        }

        public Response status(int status) {
            this.status = status;
            return this;
        }

        /** Records the JSON-RPC error code as a request metric. */
        public Response errorCode(int code) {
            ctx.metrics().putAdditionalKeywordMetric(METRIC_ERROR_CODE, String.valueOf(code));
            return this;
        }

        /** Writes the answer and lets the chain go on. */
        public Completable write() {
            return Completable.fromAction(() -> {
                Buffer buffer = Buffer.buffer(body);
                ctx.response().status(status);
                ctx.response().headers().set("Content-Type", "application/json");
                ctx.response().headers().set("Content-Length", Integer.toString(buffer.length()));
                ctx.response().body(buffer);
            });
        }

        /** Writes the answer and ends the chain with it. */
        public Completable reply() {
            return write().andThen(ctx.interrupt());
        }
    }
}
