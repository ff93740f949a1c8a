/*
 * Unchecked exception for failures while preparing schemas; the validator's constructor wraps any
 * load or compile error in it, and the bare reason is kept apart from the prefixed message.
 */
package com.mineza.entrypoint.llm_proxy.exception;

import lombok.Getter;

@Getter
public class SchemaConfigurationException extends RuntimeException {

  private final String reason;

  public SchemaConfigurationException(String reason) {
    super("Schema configuration setup failed: " + reason);
    this.reason = reason;
  }

  public SchemaConfigurationException(String reason, Throwable cause) {
    super("Schema configuration setup failed: " + reason, cause);
    this.reason = reason;
  }
}
