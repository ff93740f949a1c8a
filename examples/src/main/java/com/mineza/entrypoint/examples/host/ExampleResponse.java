/*
 * The host's part for the examples: the response the gateway fills in while an entrypoint runs.
 */
package com.mineza.entrypoint.examples.host;

import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.core.context.AbstractResponse;

public class ExampleResponse extends AbstractResponse {

    public ExampleResponse() {
        this.statusCode = 200;
        this.headers = HttpHeaders.create();
        this.trailers = HttpHeaders.create();
    }
}
