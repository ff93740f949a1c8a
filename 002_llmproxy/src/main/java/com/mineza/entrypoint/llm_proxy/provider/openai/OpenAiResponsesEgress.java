/*
 * Specialises PivotEgress for the OpenAI Responses format. denormalize adds a stateless header
 * when the exchange's internal attributes hold no response id key, then hands off to the
 * superclass. toClient has the bridge strip relay cargo in the response direction before the body
 * reaches the client.
 */
package com.mineza.entrypoint.llm_proxy.provider.openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.llm_proxy.ClientFormat;
import com.mineza.entrypoint.llm_proxy.PivotEgress;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.deployment.EmissionDirection;
import io.reactivex.rxjava3.core.Completable;

import org.jspecify.annotations.NonNull;

/**
 * Encodes the pivot response into the OpenAI Responses client format. The relay cargo is stripped
 * from the body on the way to the client, and {@link #denormalize} adds the stateless signal.
 */
public class OpenAiResponsesEgress extends PivotEgress {

    public OpenAiResponsesEgress(LlmBridge bridge, ObjectMapper objectMapper) {
        super(bridge, objectMapper);
    }

    @Override
    public boolean supports(ClientFormat format) {
        return format == ClientFormat.OPEN_AI_RESPONSES;
    }

    @Override
    public Completable denormalize(HttpExecutionContext ctx) {
        // No response id key was stored for this exchange: signal the response as stateless.
        if (ctx.getInternalAttribute("llmproxy.response.id.key") == null) {
            // The check and the header run when denormalize is called, before the returned
            // Completable is subscribed, so the attribute must already be stored by then.
            ctx.response().headers().set("X-LLM-Proxy-Stateless", "true");
        }
        return super.denormalize(ctx);
    }

    @Override
    protected String clientFormatName() {
        return "responses";
    }

    @Override
    protected String clientBridgeFormat() {
        return "openai-responses";
    }

    @Override
    protected @NonNull JsonNode toClient(JsonNode pivotBody) {
        return bridge.stripRelayCargo(pivotBody, EmissionDirection.RESPONSE);
    }
}
