/*
 * Holds logging switches: a master enabled flag plus separate request and response settings, each
 * choosing whether payload and headers are logged.
 */
package com.mineza.entrypoint.webhook.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Logging {

    private boolean enabled;

    /**
     * Builder-made instances get an empty Content here, so request and response are non-null with
     * both flags false.
     */
    @Builder.Default
    private Content request = Content.builder().build();

    @Builder.Default
    private Content response = Content.builder().build();

    @Setter
    @Builder
    @Getter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Content {
        private boolean payload;
        private boolean headers;
    }
}
