/*
 * Routes each LLM request inspection call to a per-format inspector chosen by the wire format
 * stored as an execution context attribute. Every public method first resolves its delegate with
 * one lookup against the registry supplied to the constructor. When the attribute is null or its
 * format has no registered inspector, each method returns a fixed default: PROMPT kind, no prompt,
 * no model, not streaming.
 */
package com.mineza.entrypoint.llm_proxy.llminspector;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.entrypoint.llm_proxy.ClientFormat;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpBaseExecutionContext;
import io.gravitee.gateway.reactive.api.context.llm.LlmRequestInspector;
import io.reactivex.rxjava3.core.Maybe;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Family dispatcher: reads the {@link ClientFormat} held in {@link #ATTR_WIRE_FORMAT}
 * and delegates to the matching inspector. Without a format or a registered inspector,
 * it falls back to defaults.
 */
@NullMarked
@RequiredArgsConstructor
public class LlmRequestInspectors implements LlmRequestInspector {

    /** Gravitee attribute prefix. */
    public static final String ATTR_PREFIX = "gravitee.attribute.";

    /** Dispatch key. Values are {@link ClientFormat} instances. */
    public static final String ATTR_WIRE_FORMAT = ATTR_PREFIX + "llm.wire.format";

    /** Attribute holding the request kind. */
    public static final String ATTR_KIND = ATTR_PREFIX + "llm.kind";

    /**
     * Keyed by wire format. A format absent from this map is treated the same as no format at all.
     */
    private final Map<ClientFormat, LlmRequestInspector> registry;

    @Override
    public KindSemantic kind(HttpBaseExecutionContext context, JsonNode body) {
        final LlmRequestInspector delegate = resolveDelegate(context);
        // Requests with no resolved inspector are classified as PROMPT rather than left without a
        // kind.
        return delegate == null ? KindSemantic.PROMPT : delegate.kind(context, body);
    }

    @Override
    public Maybe<List<String>> prompt(HttpBaseExecutionContext context, PromptQuery query, @Nullable Buffer body) {
        // A missing or zero-length body returns before any delegate lookup, so delegates never
        // receive a null or empty buffer from this method.
        if (body == null || body.length() == 0) {
            return Maybe.empty();
        }
        final LlmRequestInspector delegate = resolveDelegate(context);
        return delegate == null ? Maybe.empty() : delegate.prompt(context, query, body);
    }

    @Override
    public Optional<String> model(HttpBaseExecutionContext context, JsonNode body) {
        final LlmRequestInspector delegate = resolveDelegate(context);
        return delegate == null ? Optional.empty() : delegate.model(context, body);
    }

    @Override
    public boolean isStream(HttpBaseExecutionContext context, @Nullable Buffer body) {
        final LlmRequestInspector delegate = resolveDelegate(context);
        // The short-circuit makes an unresolved delegate report false, meaning non-streaming.
        return delegate != null && delegate.isStream(context, body);
    }

    private @Nullable LlmRequestInspector resolveDelegate(HttpBaseExecutionContext context) {
        // The attribute is read again on every call, so a format set later in the request changes
        // the results of later calls.
        final ClientFormat format = context.getAttribute(ATTR_WIRE_FORMAT);
        return format == null ? null : registry.get(format);
    }

}
