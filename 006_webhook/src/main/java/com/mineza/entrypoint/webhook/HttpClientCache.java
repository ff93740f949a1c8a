/*
 * Keeps one Vert.x HTTP client per destination and option set, building it on first request and
 * reusing it afterwards. getOrCreate reduces the target URL to a key, and the shared concurrent
 * map either returns the client for that key or builds one through VertxHttpClientFactory.
 */
package com.mineza.entrypoint.webhook;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.vertx.client.http.VertxHttpClientFactory;
import io.gravitee.node.vertx.client.http.VertxHttpClientOptions;
import io.gravitee.node.vertx.client.http.VertxHttpProxyOptions;
import io.gravitee.plugin.configurations.ssl.SslOptions;
import io.gravitee.plugin.mappers.SslOptionsMapper;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpClient;

import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpClientCache {

    /**
     * Record equality compares every component with equals, so a client is reused only when the
     * option objects also compare equal, not just the endpoint.
     */
    private record Key(
        String subscriptionId,
        String protocol,
        String host,
        int port,
        SslOptions sslOptions,
        VertxHttpClientOptions httpOptions,
        VertxHttpProxyOptions proxyOptions
    ) {}

    private final Map<Key, HttpClient> clients = new ConcurrentHashMap<>();

    public HttpClient getOrCreate(HttpExecutionContext ctx, String target, SslOptions sslOptions) {
        // A null subscription id lets every caller with the same endpoint and SSL options share
        // one client.
        return getOrCreate(ctx, null, target, sslOptions, null, null);

    }

    public HttpClient getOrCreate(
        HttpExecutionContext ctx,
        String subscriptionId,
        String target,
        SslOptions sslOptions,
        VertxHttpClientOptions httpOptions,
        VertxHttpProxyOptions proxyOptions
    ) {
        URL url = VertxHttpClientFactory.buildUrl(target);
        String protocol = url.getProtocol().toLowerCase(Locale.ROOT);
        final int port = VertxHttpClientFactory.getPort(url, VertxHttpClientFactory.isSecureProtocol(protocol));
        Key key = new Key(subscriptionId, protocol, url.getHost().toLowerCase(Locale.ROOT), port, sslOptions, httpOptions, proxyOptions);
        // computeIfAbsent builds at most one client per key even under concurrent calls; the first
        // caller's target becomes the default target and its context supplies Vertx and the node
        // configuration.
        return this.clients.computeIfAbsent(
            key,
            newKey -> {
                VertxHttpClientFactory factory = VertxHttpClientFactory.builder()
                    .vertx(ctx.getComponent(Vertx.class))
                    .nodeConfiguration(ctx.getComponent(Configuration.class))
                    .sslOptions(SslOptionsMapper.INSTANCE.map(sslOptions))
                    .proxyOptions(proxyOptions)
                    .httpOptions(httpOptions)
                    .defaultTarget(target)
                    .build();
                return factory.createHttpClient();
            }
        );
    }

    public void close() {
        // Every client is closed before the map is emptied, so later calls build new clients.
        this.clients.values().forEach(HttpClient::close);
        this.clients.clear();
    }

}
