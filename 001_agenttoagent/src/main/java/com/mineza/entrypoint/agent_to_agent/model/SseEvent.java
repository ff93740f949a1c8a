package com.mineza.entrypoint.agent_to_agent.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Builder
@ToString
@EqualsAndHashCode
public class SseEvent {

    private String id;
    private EventType event;
    private byte[] data;

    public String format() {
        List<String> event = new ArrayList<>();
        if (id != null) {
            event.add("id: " + id);
        }
        if (this.event != null) {
            event.add("event: " + this.event.getLabel());
        }
        if (data != null) {
            // Bytes are decoded with the platform default charset; each line of the data gets its
            // own data field, so a client joins them back with newlines.
            for (String line : new String(data).split("\r\n|\r|\n", -1)) {
                event.add("data: " + line);
            }
        }
        // Joining with "\n" after this element ends the event with a blank line, e.g. "data:
        // x\n\n", which terminates the SSE event.
        event.add("\n");
        return String.join("\n", event);
    }

    public enum EventType {

        ERROR("error"),
        MESSAGE("message");

        @Getter
        private final String label;

        EventType(String label) {this.label = label;}
    }
}
