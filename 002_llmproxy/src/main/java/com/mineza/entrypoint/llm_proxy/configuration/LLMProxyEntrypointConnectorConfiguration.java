package com.mineza.entrypoint.llm_proxy.configuration;

import io.gravitee.gateway.reactive.api.connector.entrypoint.EntrypointConnectorConfiguration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LLMProxyEntrypointConnectorConfiguration
    implements EntrypointConnectorConfiguration {

  private Boolean enforceUsage;

  /**
   * Whether token usage, model and dropped parameters are copied into response headers.
   */
  private boolean injectTokenHeaders;

  /**
   * What is done with image, audio, video and file inputs; an unset filter strips them, as a
   * missing configuration does.
   */
  @Builder.Default private ModalityFilter imageInputFilter = ModalityFilter.STRIP;

  @Builder.Default private ModalityFilter audioInputFilter = ModalityFilter.STRIP;

  @Builder.Default private ModalityFilter videoInputFilter = ModalityFilter.STRIP;

  @Builder.Default private ModalityFilter fileInputFilter = ModalityFilter.STRIP;

  /**
   * A missing or null setting reads as false, so usage enforcement stays off unless explicitly set
   * to true.
   */
  public boolean getEnforceUsage() {
    return enforceUsage != null ? enforceUsage : false;
  }
}
