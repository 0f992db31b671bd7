package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * An OpenEDI transaction schema: an OpenAPI-style document whose "components"/"schemas" hold the
 * segments ("x-openedi-segment-id"), composites ("x-openedi-composite-id") and code lists ("enum")
 * that elements refer to. Components are read when first looked up.
 */
public class TransactionSchema {
  public static final String REF_PREFIX = "#/components/schemas/";
  public static final String SEGMENT_ID = "x-openedi-segment-id";
  public static final String COMPOSITE_ID = "x-openedi-composite-id";

  private final JsonNode schemasNode;
  private final Map<String, SchemaComponent> components = new HashMap<>();

  public TransactionSchema(JsonNode document) {
    this.schemasNode = document.path("components").path("schemas");
  }

  /**
   * @param ref e.g. "#/components/schemas/C235"
   * @return the component, or null when there is none
   */
  public SchemaComponent findSchemaComponentByRef(String ref) {
    if (!StringUtils.startsWith(ref, REF_PREFIX)) {
      return null;
    }
    return findComponent(StringUtils.removeStart(ref, REF_PREFIX));
  }

  private SchemaComponent findComponent(String name) {
    if (components.containsKey(name)) {
      return components.get(name);
    }
    JsonNode node = schemasNode.path(name);
    SchemaComponent component = null;
    if (node.has("enum")) {
      component = new EnumSchema(node.get("enum"));
    } else if (node.has(SEGMENT_ID)) {
      component = new SegSchema(readElements(node, 1));
    } else if (node.has(COMPOSITE_ID)) {
      component = new CompositeElementSchema(readElements(node, 0));
    }
    components.put(name, component);
    return component;
  }

  /**
   * The elements of a segment or composite in the order of its "properties". The position is the
   * number ending the property name ("..._07" is the 7th element), else the property's place; it
   * counts from firstPosition. Names listed in "required" are marked required.
   */
  private List<ElementSchema> readElements(JsonNode node, int firstPosition) {
    Set<String> required = new HashSet<>();
    node.path("required").forEach(name -> required.add(name.asText()));
    List<ElementSchema> elements = new ArrayList<>();
    int place = 0;
    Iterator<Map.Entry<String, JsonNode>> properties = node.path("properties").fields();
    while (properties.hasNext()) {
      Map.Entry<String, JsonNode> property = properties.next();
      String name = property.getKey();
      place++;
      if (ElementSchema.isElement(property.getValue())) {
        ElementSchema element = ElementSchema.fromJsonNode(name, property.getValue(), this);
        String number = StringUtils.substringAfterLast(name, "_");
        element.position((StringUtils.isNumeric(number) ? Integer.parseInt(number) : place) - 1 + firstPosition);
        element.isRequired(required.contains(name));
        elements.add(element);
      }
    }
    return elements;
  }
}
