/*
 * Example for the webhook entrypoint, doing the gateway's part: it creates the connector through
 * its factory, hands it a push subscription and a flow of messages, and prints what the
 * subscriber's callback received and what became of each message. A local server on 127.0.0.1
 * plays the callback (/callback) and an OAuth2 token endpoint (/token, a new token each call).
 *
 * Arguments: CONNECTOR_CONFIG_FILE SUBSCRIPTION_CONFIG_FILE STATUSES MESSAGE...
 * STATUSES are the callback's answers in turn, e.g. 200,500,200 (200 once they run out);
 * "{{server}}" in the subscription file stands for the local server's base URL.
 */
package com.mineza.entrypoint.examples.webhook;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.examples.host.ExampleContext;
import com.mineza.entrypoint.examples.host.ExampleNodeConfiguration;
import com.mineza.entrypoint.examples.host.ExampleRequest;
import com.mineza.entrypoint.webhook.WebhookEntrypointConnector;
import com.mineza.entrypoint.webhook.WebhookEntrypointConnectorFactory;
import com.sun.net.httpserver.HttpServer;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.gateway.api.service.Subscription;
import io.gravitee.gateway.api.service.SubscriptionConfiguration;
import io.gravitee.gateway.core.component.CustomComponentProvider;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.gravitee.gateway.reactive.api.message.DefaultMessage;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.qos.Qos;
import io.gravitee.gateway.reactive.core.context.DefaultDeploymentContext;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.reporter.api.v4.metric.AdditionalMetric;
import io.reactivex.rxjava3.core.Flowable;
import io.vertx.rxjava3.core.Vertx;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class WebhookExample {

    public static void main(String[] args) throws Exception {
        // The callback's answers in order, e.g. "200,500,200" gives 200, then 500, then 200; a
        // concurrent queue is used because the handler runs on the server's threads, not on this
        // one.
        var statuses = new ConcurrentLinkedQueue<>(Arrays.stream(args[2].split(",")).map(Integer::valueOf).toList());
        // Counts token calls, so the first /token answer carries "token-1", the next "token-2",
        // and so on.
        AtomicInteger tokens = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back once the server is up.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only the exact path /token counts as a token call; every other path, /callback
            // included, takes the next status from the queue.
            boolean token = exchange.getRequestURI().getPath().equals("/token");
            // poll gives null once the statuses run out, and both the log line and
            // sendResponseHeaders turn null into 200; with "200,500", a third callback call is
            // answered 200.
            Integer status = token ? Integer.valueOf(200) : statuses.poll();
            String answer = token
                ? "{\"access_token\": \"token-" + tokens.incrementAndGet() + "\", \"token_type\": \"bearer\", \"expires_in\": 3600}"
                : "{\"received\": true}";
            System.out.println("<- " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " answered " + (status == null ? 200 : status));
            // Headers are printed sorted by name, without the transport ones; the JDK server
            // stores names with only the first letter upper case, hence "Content-length".
            exchange.getRequestHeaders().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .filter(h -> !Set.of("Host", "Content-length", "Connection").contains(h.getKey()))
                .forEach(h -> System.out.println("   " + h.getKey() + ": " + String.join(",", h.getValue())));
            System.out.println("   body: " + body);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length is taken from the UTF-8 bytes rather than from the string, so non-ASCII
            // text still gets the right length.
            exchange.sendResponseHeaders(status == null ? 200 : status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Vertx vertx = Vertx.vertx();
        try {
            // The same provider, holding Vert.x and the node configuration, is given to the
            // deployment context here and to the execution context below.
            CustomComponentProvider components = new CustomComponentProvider();
            components.add(Vertx.class, vertx);
            components.add(Configuration.class, new ExampleNodeConfiguration());

            WebhookEntrypointConnector connector = new WebhookEntrypointConnectorFactory(new PluginConfigurationHelper(null, new ObjectMapper()))
                .createConnector(new DefaultDeploymentContext().componentProvider(components), Qos.AUTO, Files.readString(Path.of(args[0])));

            Subscription subscription = new Subscription();
            subscription.setId("sub-1");
            subscription.setApplication("app-1");
            SubscriptionConfiguration subscriptionConfiguration = new SubscriptionConfiguration();
            subscriptionConfiguration.setEntrypointId("webhook");
            // Putting the local server's base URL in place of the placeholder points the
            // subscription's callback and token URLs at this process.
            subscriptionConfiguration.setEntrypointConfiguration(Files.readString(Path.of(args[1])).replace("{{server}}", base));
            subscription.setConfiguration(subscriptionConfiguration);

            var ctx = ExampleContext.of(new ExampleRequest(HttpMethod.POST, "/", "/", Map.of(), null));
            ctx.componentProvider(components);
            // The connector finds the subscription under the internal attribute "subscription".
            ctx.setInternalAttribute("subscription", subscription);
            Set<String> acked = ConcurrentHashMap.newKeySet();
            // Every message uses its text as both id and content, and its ack adds that text to
            // acked; two identical texts share one id, so acked cannot tell them apart.
            List<DefaultMessage> messages = Arrays.stream(args, 3, args.length)
                .map(text -> DefaultMessage.builder().id(text).content(io.gravitee.gateway.api.buffer.Buffer.buffer(text))
                    .ackRunnable(() -> acked.add(text)).build())
                .toList();
            ctx.response().messages(Flowable.fromIterable(messages).cast(Message.class));

            // The match result is only printed; the request and response steps run either way.
            System.out.println("matches: " + connector.matches(ctx));
            // handleRequest runs to completion before handleResponse starts consuming the message
            // flow.
            connector.handleRequest(ctx).blockingAwait();
            try {
                connector.handleResponse(ctx).blockingAwait();
                System.out.println("== the flow ended");
            } catch (RuntimeException e) {
                // blockingAwait wraps the failure that stopped consumption, so the wrapped cause's
                // class name is printed.
                System.out.println("== consumption stopped: " + e.getCause().getClass().getSimpleName());
            }
            for (DefaultMessage message : messages) {
                // The error flag is checked first, so a message that is both acked and in error is
                // reported as sent to the DLQ.
                String outcome = message.error() ? "in error, sent to the DLQ" : acked.contains(message.id()) ? "delivered" : "not delivered";
                System.out.println("message " + message.id() + ": " + outcome);
                // Messages that carry no additional metrics give null and print nothing further.
                Set<AdditionalMetric> metrics = message.internalAttribute("message.metrics.additional");
                if (metrics != null) {
                    metrics.stream().sorted(Comparator.comparing(AdditionalMetric::name))
                        .forEach(metric -> System.out.println("   " + metric));
                }
            }
            // The connector is stopped before Vert.x is closed.
            connector.stop();
        } finally {
            // The finally block closes Vert.x and the local server even when the connector throws;
            // stop(0) does not wait for open exchanges.
            vertx.close().blockingAwait();
            server.stop(0);
        }
        // The expression library may leave a non-daemon thread running.
        System.exit(0);
    }
}
