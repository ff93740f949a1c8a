/*
 * Turns a tool-call body into the request payload buffer. A Map body sent with a form-urlencoded
 * content type becomes name=value pairs joined by '&'; every other body is serialized as JSON by
 * the shared ObjectMapper.
 */
package com.mineza.entrypoint.mcp.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.gateway.api.buffer.Buffer;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

final class ToolCallBodyEncoder {

    private final ObjectMapper mapper;

    ToolCallBodyEncoder(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    Buffer encode(Object body, String contentType) throws JsonProcessingException {
        // Both conditions are needed: a Map with another content type, or a non-Map body with the
        // form type, falls through to JSON, so a String body becomes a quoted JSON string.
        if (body instanceof Map<?, ?> fields && isFormUrlEncoded(contentType)) {
            return Buffer.buffer(formUrlEncode(fields));
        }
        return Buffer.buffer(mapper.writeValueAsString(body));
    }

    private static boolean isFormUrlEncoded(String contentType) {
        if (contentType == null) {
            return false;
        }
        // Only the media type before any ';' parameters is compared, trimmed and
        // case-insensitively, so "Application/x-www-form-urlencoded; charset=UTF-8" still matches.
        int parametersStart = contentType.indexOf(';');
        String essence = parametersStart < 0 ? contentType : contentType.substring(0, parametersStart);
        return essence.trim().equalsIgnoreCase("application/x-www-form-urlencoded");
    }

    private String formUrlEncode(Map<?, ?> fields) throws JsonProcessingException {
        StringJoiner pairs = new StringJoiner("&");
        for (Map.Entry<?, ?> field : fields.entrySet()) {
            String name = String.valueOf(field.getKey());
            // A list repeats the field name once per item, e.g. {"tag": ["a", "b"]} gives
            // tag=a&tag=b.
            if (field.getValue() instanceof List<?> items) {
                for (Object item : items) {
                    addPair(pairs, name, item);
                }
            } else {
                addPair(pairs, name, field.getValue());
            }
        }
        return pairs.toString();
    }

    private void addPair(StringJoiner pairs, String name, Object value) throws JsonProcessingException {
        // A null field value or null list item adds no pair at all rather than an empty one.
        if (value == null) {
            return;
        }
        pairs.add(URLEncoder.encode(name, StandardCharsets.UTF_8)
                + "=" + URLEncoder.encode(formValue(value), StandardCharsets.UTF_8));
    }

    private String formValue(Object value) throws JsonProcessingException {
        if (value instanceof Double number) {
            // Plain notation without trailing zeros, so 2.0 becomes "2" and 1.0E10 is not written in exponent form
            return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
        }
        // Nested structures, such as a list inside a list item, are sent as JSON text and then
        // percent-encoded.
        if (value instanceof Map || value instanceof List) {
            return mapper.writeValueAsString(value);
        }
        return value.toString();
    }
}
