/*
 * Parses and rebuilds a single SSE frame, meaning the text of one event with its lines separated
 * by newlines. payloadOf reads the JSON from the data lines, and rewrite swaps in a new payload.
 */
package com.mineza.entrypoint.llm_proxy;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;

/**
 * Reads and rewrites the frames of an SSE stream frame by frame.
 */
@UtilityClass
public class SseFrame {

    /**
     * The prefixes carry no space, so both "data:{...}" and "data: {...}" match, and the chunk is
     * stripped after the prefix.
     */
    private static final String DATA_PREFIX = "data:";

    private static final String EVENT_PREFIX = "event:";

    /**
     * The parsed JSON object carried on the frame's {@code data:} lines — {@code null} when none or unparsable.
     *
     * @param frame        the raw SSE frame
     * @param objectMapper the mapper used to parse the frame payload
     *
     * @return the frame payload as an object node, or {@code null} when none or unparsable
     */
    public static @Nullable JsonNode payloadOf(String frame, final ObjectMapper objectMapper) {
        StringBuilder data = null;
        for (String line : frame.split("\n")) {
            String stripped = line.strip();
            if (stripped.startsWith(DATA_PREFIX)) {
                String chunk = stripped.substring(DATA_PREFIX.length()).strip();
                // Several data lines are joined with newlines, so a line "data: {"a":" followed by
                // "data: 1}" yields one parsable object.
                data = data == null ? new StringBuilder(chunk) : data.append('\n').append(chunk);
            }
        }
        if (data == null) {
            return null;
        }
        try {
            JsonNode payload = objectMapper.readTree(data.toString());
            // Arrays and scalars are treated like an absent payload.
            return payload.isObject() ? payload : null;
        } catch (JacksonException e) {
            return null;
        }
    }

    /**
     * @param original the raw SSE frame
     * @param payload  the new JSON payload to carry on the {@code data:} line
     *
     * @return the frame with its {@code data:} payload swapped — the first {@code event:} line is kept when present
     */
    public static String rewrite(String original, final JsonNode payload) {
        // Only the first event line is carried over, and every other line is dropped. The payload
        // is written compactly on one data line, followed by a blank line.
        String event = null;
        for (String line : original.split("\n")) {
            String stripped = line.strip();
            if (stripped.startsWith(EVENT_PREFIX)) {
                event = stripped;
                break;
            }
        }
        return (event == null ? "" : event + "\n") + "data: " + payload + "\n\n";
    }
}
