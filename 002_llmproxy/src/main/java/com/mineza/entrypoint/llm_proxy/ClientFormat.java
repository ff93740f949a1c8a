/*
 * Lists the client wire formats an egress can declare it supports.
 */
package com.mineza.entrypoint.llm_proxy;

/**
 * The wire format of the client's request.
 */
public enum ClientFormat {

    OPEN_AI_CHAT,
    OPEN_AI_RESPONSES,
    OPEN_AI_EMBEDDINGS,
    ANTHROPIC,
    GEMINI_NATIVE
}
