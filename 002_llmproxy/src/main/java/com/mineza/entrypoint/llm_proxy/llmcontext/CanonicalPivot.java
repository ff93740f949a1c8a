/*
 * Getter and setter pair through which an implementor exposes and replaces the canonical
 * LlmRequest.
 */
package com.mineza.entrypoint.llm_proxy.llmcontext;

import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;

import org.jspecify.annotations.NullMarked;

@NullMarked
interface CanonicalPivot {
    LlmRequest canonical();

    void canonical(LlmRequest canonical);
}
