/*
 * Checks ToolCallBodyEncoder: a map body under a form content type becomes a URL-encoded form,
 * matched even in mixed case with a charset parameter, and anything else becomes JSON.
 */
package com.mineza.entrypoint.mcp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ToolCallBodyEncoderTest {

    private final ToolCallBodyEncoder encoder = new ToolCallBodyEncoder(new ObjectMapper());

    @Test
    void encodesMapAsFormWithRepeatedListItemsAndNoNulls() throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        // The space becomes + and & becomes %26. The null list item and the null-valued skip key
        // are left out, list items repeat their key, and the nested map is written as JSON, then
        // percent-encoded.
        body.put("q", "a b&c");
        body.put("tag", Arrays.asList("x", null, "y"));
        body.put("skip", null);
        body.put("nested", Map.of("k", 1));
        assertEquals("q=a+b%26c&tag=x&tag=y&nested=%7B%22k%22%3A1%7D",
            encoder.encode(body, "Application/X-WWW-Form-Urlencoded; charset=UTF-8").toString());
    }

    @Test
    void writesDoublesInPlainNotation() throws Exception {
        // 2.0 is written as 2, and 1.0E10 as 10000000000, without an exponent.
        assertEquals("a=2&b=10000000000&c=0.5",
            encoder.encode(new LinkedHashMap<>(Map.of("a", 2.0)) {{ put("b", 1.0E10); put("c", 0.5); }},
                "application/x-www-form-urlencoded").toString());
    }

    @Test
    void fallsBackToJsonForOtherContentTypesAndNonMapBodies() throws Exception {
        assertEquals("{\"a\":1}", encoder.encode(Map.of("a", 1), "application/json").toString());
        assertEquals("{\"a\":1}", encoder.encode(Map.of("a", 1), null).toString());
        // A string body is written as a JSON string with its quotes, even under the form content
        // type.
        assertEquals("\"text\"", encoder.encode("text", "application/x-www-form-urlencoded").toString());
    }
}
