/*
 * Unchecked exception that holds the refused request path, exposes it by getter and includes it in
 * its message.
 */
package com.mineza.entrypoint.llm_proxy.exception;

import lombok.Getter;

@Getter
public class PathNotAllowedException extends RuntimeException {

  private final String path;

  public PathNotAllowedException(String path) {
    super("Path not allowed: " + path);
    this.path = path;
  }
}
