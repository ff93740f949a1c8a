/*
 * Checks how SseEvent.format renders an event: id, event and data fields in that order, unset
 * fields left out, each field ending in a newline, and a blank line closing the event.
 */
package com.mineza.entrypoint.agent_to_agent.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SseEventTest {

    @Test
    void formatsIdEventAndDataEndedByBlankLine() {
        SseEvent event = SseEvent.builder().id("7").event(SseEvent.EventType.ERROR).data("oops".getBytes()).build();
        assertEquals("id: 7\nevent: error\ndata: oops\n\n", event.format());
    }

    @Test
    void leavesOutUnsetFields() {
        assertEquals("data: x\n\n", SseEvent.builder().data("x".getBytes()).build().format());
    }

    @Test
    void givesEachLineOfTheDataItsOwnDataField() {
        // The data's own line breaks split it into three data fields, and the indentation after
        // each break is kept.
        assertEquals("data: {\ndata:   \"a\": 1\ndata: }\n\n", SseEvent.builder().data("{\n  \"a\": 1\n}".getBytes()).build().format());
    }
}
