/*
 * Unchecked exception that carries the refused HTTP method, exposes it through a getter and builds
 * it into the message.
 */
package com.mineza.entrypoint.llm_proxy.exception;

import lombok.Getter;

@Getter
public class MethodNotAllowedException extends RuntimeException {

  private final String method;

  public MethodNotAllowedException(String method) {
    super("HTTP method not allowed: " + method);
    this.method = method;
  }

  public MethodNotAllowedException(String method, Throwable cause) {
    super("HTTP method not allowed: " + method, cause);
    this.method = method;
  }
}
