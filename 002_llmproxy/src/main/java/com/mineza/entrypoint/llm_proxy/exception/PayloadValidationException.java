/*
 * Unchecked exception for a request body that fails validation; the bare reason is kept apart from
 * the prefixed message, with an optional underlying cause.
 */
package com.mineza.entrypoint.llm_proxy.exception;

import lombok.Getter;

@Getter
public class PayloadValidationException extends RuntimeException {

  private final String reason;

  public PayloadValidationException(String reason) {
    super("Payload validation failed: " + reason);
    this.reason = reason;
  }

  public PayloadValidationException(String reason, Throwable cause) {
    super("Payload validation failed: " + reason, cause);
    this.reason = reason;
  }
}
