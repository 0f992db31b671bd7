package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Code list of an OpenEDI schema.
 */
@Getter
@ToString
@Accessors(fluent = true)
public class EnumSchema implements SchemaComponent {
  private final Set<String> enumValues = new LinkedHashSet<>();

  /**
   * @param enumNode the "enum" array of the component
   */
  EnumSchema(JsonNode enumNode) {
    enumNode.forEach(value -> enumValues.add(value.asText()));
  }
}
