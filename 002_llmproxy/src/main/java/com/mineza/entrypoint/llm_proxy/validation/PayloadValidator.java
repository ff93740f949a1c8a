/*
 * Validates JSON request bodies against per-endpoint JSON Schemas taken from one bundled classpath
 * document. The constructor reads that document once, compiles a draft 2020-12 schema for each
 * endpoint enum value that has a schema pointer, and keeps these schemas in a map. validate then
 * looks up the endpoint's schema, runs it on the body and returns a ValidationResult, whose error
 * list is empty on success. Construction fails with SchemaConfigurationException if loading or
 * compiling throws.
 */
package com.mineza.entrypoint.llm_proxy.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.entrypoint.llm_proxy.MediatedEndpoint;
import com.mineza.entrypoint.llm_proxy.exception.SchemaConfigurationException;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.CustomLog;

@CustomLog
public class PayloadValidator {

  private static final String SCHEMA_RESOURCE_PATH = "/openai-schemas.json";

  private final ObjectMapper objectMapper;
  private final Map<MediatedEndpoint, JsonSchema> endpointJsonSchema;

  public PayloadValidator(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
    try {
      JsonNode schemaNode = loadSchemaFromResources();
      JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012);
      // Each pointer is resolved with JsonNode.at inside the loaded document, so one file serves
      // every endpoint; endpoints without a pointer get no entry.
      endpointJsonSchema =
          Arrays.stream(MediatedEndpoint.values())
              .filter(endpoint -> endpoint.getSchemaPointer() != null)
              .collect(
                  Collectors.toMap(
                      Function.identity(),
                      endpoint -> factory.getSchema(schemaNode.at(endpoint.getSchemaPointer()))));
      log.debug("Successfully loaded OpenAI API schemas for validation");
    } catch (Exception e) {
      // Any exception from reading or compiling aborts construction, so no validator exists
      // without its schema map.
      throw new SchemaConfigurationException("Failed to load OpenAI API schemas", e);
    }
  }

  private JsonNode loadSchemaFromResources() throws IOException {
    try (InputStream inputStream = getClass().getResourceAsStream(SCHEMA_RESOURCE_PATH)) {
      return objectMapper.readTree(inputStream);
    }
  }

  public ValidationResult validate(
      HttpExecutionContext ctx, MediatedEndpoint mediatedEndpoint, JsonNode jsonNode) {

    // Only endpoints with a schema pointer have an entry here, so callers must pass one of those.
    JsonSchema schema = endpointJsonSchema.get(mediatedEndpoint);

    var validationMessages = schema.validate(jsonNode);
    if (validationMessages.isEmpty()) {
      return ValidationResult.validResult();
    }
    // Only the text of each message is kept; the debug log records the endpoint and the error
    // count, not the messages themselves.
    var errors = validationMessages.stream().map(ValidationMessage::getMessage).toList();
    ctx.withLogger(log)
        .debug(
            "Schema validation failed for API {} path {} with {} errors",
            ctx.getAttribute("gravitee.attribute.api"),
            mediatedEndpoint,
            errors.size());

    return ValidationResult.invalidResult(errors);
  }

  public record ValidationResult(boolean valid, List<String> errors) {

    /**
     * Null errors become an empty list, so errors() and getErrorMessage never see null.
     */
    public ValidationResult(boolean valid, List<String> errors) {
      this.valid = valid;
      this.errors = errors != null ? errors : List.of();
    }

    public static ValidationResult validResult() {
      return new ValidationResult(true, List.of());
    }

    public static ValidationResult invalidResult(String errorMessage) {
      return new ValidationResult(false, List.of(errorMessage));
    }

    public static ValidationResult invalidResult(List<String> errors) {
      return new ValidationResult(false, errors);
    }

    /**
     * Returns null when there are no errors; for errors [a, b] it returns "Multiple validation
     * errors: a; b".
     */
    public String getErrorMessage() {
      if (errors().isEmpty()) {
        return null;
      }
      if (errors().size() == 1) {
        return errors().getFirst();
      }
      return "Multiple validation errors: " + String.join("; ", errors());
    }

    @Override
    public String toString() {
      return getErrorMessage();
    }
  }
}
