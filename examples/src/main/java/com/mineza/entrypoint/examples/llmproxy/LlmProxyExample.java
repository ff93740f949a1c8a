/*
 * Example for the LLM proxy entrypoint, doing the gateway's part: it creates the connector through
 * its factory, hands it a request, prints what the connector made of it, then hands it the
 * upstream's answer and prints what the client gets.
 *
 * Arguments: METHOD PATH BODY_FILE [RESPONSE_FILE RESPONSE_CONTENT_TYPE] [-H Name:Value]...
 * (a file of "-" means none; a text/event-stream response file is sent as one chunk per event).
 */
package com.mineza.entrypoint.examples.llmproxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.examples.host.ExampleContext;
import com.mineza.entrypoint.examples.host.ExampleRequest;
import com.mineza.entrypoint.llm_proxy.LLMProxyEntrypointConnector;
import com.mineza.entrypoint.llm_proxy.LLMProxyEntrypointConnectorFactory;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import io.reactivex.rxjava3.core.Flowable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LlmProxyExample {

    static final String CONFIGURATION = "{\"enforceUsage\": true, \"injectTokenHeaders\": true}";

    public static void main(String[] args) throws Exception {
        Map<String, String> headers = new LinkedHashMap<>();
        List<String> positional = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-H")) {
                String[] header = args[++i].split(":", 2);
                headers.put(header[0].trim(), header[1].trim());
            } else {
                positional.add(args[i]);
            }
        }
        String path = positional.get(1).equals("-") ? null : positional.get(1);
        Buffer body = positional.get(2).equals("-") ? null : Buffer.buffer(Files.readAllBytes(Path.of(positional.get(2))));

        LLMProxyEntrypointConnector connector = new LLMProxyEntrypointConnectorFactory(
            new PluginConfigurationHelper(null, new ObjectMapper())).createConnector(null, CONFIGURATION);
        var ctx = ExampleContext.of(new ExampleRequest(HttpMethod.valueOf(positional.get(0)), "/", path, headers, body));

        System.out.println("configuration: " + CONFIGURATION);
        try {
            connector.handleRequest(ctx).blockingAwait();
        } catch (InterruptionFailureException e) {
            var failure = e.getExecutionFailure();
            System.out.println("interrupted: " + failure.statusCode() + " " + failure.key() + " " + failure.message());
            return;
        }
        System.out.println("== forwarded request");
        System.out.println("path: " + ctx.request().pathInfo());
        ctx.request().headers().forEach(h -> System.out.println("header " + h.getKey() + ": " + h.getValue()));
        System.out.println("body: " + ctx.request().bodyOrEmpty().blockingGet());
        ctx.getAttributes().forEach((key, value) -> {
            if (key.contains("llm") || key.contains("request.endpoint")) {
                System.out.println("attribute " + key + " = " + value);
            }
        });
        ctx.getInternalAttributes().forEach((key, value) -> {
            if (key.startsWith("llmproxy")) {
                System.out.println("internal attribute " + key + " = " + value);
            }
        });

        if (positional.size() < 5) {
            return;
        }
        String upstream = Files.readString(Path.of(positional.get(3)));
        ctx.response().headers().set("Content-Type", positional.get(4));
        if (positional.get(4).startsWith("text/event-stream")) {
            ctx.response().chunks(Flowable.fromIterable(Arrays.stream(upstream.split("(?<=\n\n)")).map(Buffer::buffer).toList()));
        } else {
            ctx.response().body(Buffer.buffer(upstream));
        }
        connector.handleResponse(ctx).blockingAwait();
        System.out.println("== response to the client");
        ctx.response().headers().forEach(h -> System.out.println("header " + h.getKey() + ": " + h.getValue()));
        System.out.println("body:\n" + ctx.response().chunks().map(Buffer::toString).toList().blockingGet()
            .stream().collect(Collectors.joining()));
    }
}
