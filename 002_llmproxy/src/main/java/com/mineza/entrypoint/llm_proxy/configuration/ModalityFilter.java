package com.mineza.entrypoint.llm_proxy.configuration;

/**
 * The action applied to a {@link io.gravitee.llmbridge4j.core.modality.Modality} in the request.
 * Expected value for requests containing corresponding modality.
 */
public enum ModalityFilter {
    /**
     * the usual behaviour of the endpoint, request with the corresponding modality is forwarded as is
     */
    ALLOW,
    /**
     * Request with the corresponding modality is not blocked. Upstream request will be stripped from modality.
     */
    STRIP,
    /**
     * Request with the corresponding modality is rejected
     */
    REJECT
}
