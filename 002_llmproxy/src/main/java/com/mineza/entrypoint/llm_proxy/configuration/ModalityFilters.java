/*
 * Turns the entrypoint's per-modality input filters into a ModalityGatingConfig covering image,
 * audio, video and file inputs. Each ModalityFilter becomes a GateAction registered as an INPUT
 * gate. ALLOW registers no gate, so that modality passes through unchanged.
 */
package com.mineza.entrypoint.llm_proxy.configuration;

import io.gravitee.llmbridge4j.core.modality.GateAction;
import io.gravitee.llmbridge4j.core.modality.GateDirection;
import io.gravitee.llmbridge4j.core.modality.Modality;
import io.gravitee.llmbridge4j.core.modality.ModalityGatingConfig;

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.Nullable;

@UtilityClass
public class ModalityFilters {

    /**
     * With a null configuration, all four modalities default to STRIP rather than ALLOW. Media is
     * then removed from upstream requests unless a configuration says otherwise.
     */
    public ModalityGatingConfig toGatingConfig(@Nullable final LLMProxyEntrypointConnectorConfiguration configuration) {
        final var builder = ModalityGatingConfig.builder();
        gate(
            builder,
            Modality.IMAGE,
            configuration == null ? ModalityFilter.STRIP : configuration.getImageInputFilter()
        );
        gate(
            builder,
            Modality.AUDIO,
            configuration == null ? ModalityFilter.STRIP : configuration.getAudioInputFilter()
        );
        gate(
            builder,
            Modality.VIDEO,
            configuration == null ? ModalityFilter.STRIP : configuration.getVideoInputFilter()
        );
        gate(
            builder,
            Modality.FILE,
            configuration == null ? ModalityFilter.STRIP : configuration.getFileInputFilter()
        );
        return builder.build();
    }

    private void gate(ModalityGatingConfig.Builder builder, Modality modality, ModalityFilter filter) {
        final var action = toGateAction(filter);
        // ALLOW maps to no gate, so the builder gets no entry for this modality.
        if (action == null) {
            return;
        }
        builder.gate(modality, action, GateDirection.INPUT);
    }

    private @Nullable GateAction toGateAction(ModalityFilter filter) {
        return switch (filter) {
            case ALLOW -> null;
            case STRIP -> GateAction.STRIP;
            case REJECT -> GateAction.REJECT;
        };
    }
}
