/*
 * Builds an element description from an OpenEDI JSON schema node, resolving its references through
 * the TransactionSchema into enum code values or a composite element. fromJsonNode handles three
 * node shapes: a direct $ref, an items node (an array of composites or of plain strings), and a
 * plain node whose allOf refs make it an enum. For the plain shape it also derives the type, the
 * lengths and the scale from the format string. Each instance can then be turned into the legacy
 * parser's element dictionary or into a FieldMeta.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.legacyparser.EdiDataType;
import hdi.edi.legacyparser.ElementWithChildrenDictionary;
import hdi.edi.legacyparser.FieldMeta;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * An example:
 * <pre>
 * {@code
 * "REF02": {
 *   "$ref": "#/components/schemas/0128-REF02"
 * }
 *
 * "PLB13": {
 *   "allOf": [
 *     {"$ref": "#/components/schemas/C235"},
 *     {"$ref": "#/components/schemas/C236"},
 *     {"$ref": "#/components/schemas/C237"}
 *   ]
 * }
 * }
 * </pre>
 **/
@Getter
@Accessors(fluent = true)
@ToString
@NoArgsConstructor
@Slf4j
public class ElementSchema {
  /**
   * JSON property read into elementId; isElement also treats its presence as one of the markers of
   * an element node.
   */
  public static final String ELEMENT_ID = "x-openedi-element-id";
  /**
   * Stays -1 until set through the setter; toLegacyElementDictionary passes it on as the
   * dictionary index.
   */
  @Setter
  private int position = -1;
  private boolean isArray = false;
  /**
   * Left null for items nodes and for instances built by the constructors; fromJsonNode stores -1
   * when a plain node lacks the property.
   */
  private Integer maxLength;
  private Integer minLength;
  private Integer scale;
  private EdiDataType type;
  private String format;
  private String elementId;
  private String name;
  private String schemaName;
  @ToString.Exclude
  private final Set<String> enumValues = new LinkedHashSet<>();
  private CompositeElementSchema compositeElement;
  @Setter
  private boolean isRequired = false;

  /**
   * Replaces the Lombok fluent getter so that an unset scale reads as -1 and callers need no null
   * check.
   */
  public int scale() {
    return scale == null ? -1 : scale;
  }

  ElementSchema(String name, EdiDataType type) {
    this.name = name;
    this.type = type;
    this.elementId = name;
    this.schemaName = name;
  }

  public static ElementSchema fromJsonNode(
      String name,
      JsonNode elementNode,
      TransactionSchema schema) {
    ElementSchema eltSchema = new ElementSchema();
    eltSchema.schemaName = name;
    eltSchema.name = OpenEdiUtils.nodeNameToEdiNameBeforePrefix(name);
    eltSchema.name = OpenEdiUtils.fixUpName(eltSchema.name);
    // asText(null) leaves elementId null when the node has no such property.
    eltSchema.elementId = elementNode.path(ELEMENT_ID).asText(null);

    if (elementNode.has("$ref")) {
      // A direct ref can add enum values or make this element a composite, before the items or
      // allOf handling below runs.
      eltSchema.resolveRef(elementNode, schema);
    }

    if (elementNode.has("items")) {
      JsonNode itemsNode = elementNode.get("items");
      if (itemsNode.has("$ref")) {
        eltSchema.resolveRef(itemsNode, schema);
        if (eltSchema.compositeElement != null) {
          // The array flag goes on the shared composite schema, not on this element's own isArray.
          eltSchema.compositeElement.isArray(true);
        } else {
          log.warn("We expected a composite element!");
        }
      } else {
        // Items without a ref are treated as an array of plain strings.
        eltSchema.isArray = true;
        eltSchema.type = EdiDataType.STRING;
      }
    } else {
      eltSchema.parseCodeRefs(name, elementNode, schema);
      String format = elementNode.path("format").asText();
      // parseCodeRefs or an earlier ref may already have set ENUM or COMPOSITE, so the format
      // decides the type only when neither did.
      if (eltSchema.type == null) {
        eltSchema.type = EdiDataType.fromOpenEdiFormat(format);
      }
      // -1 stands for a missing length in both fields.
      eltSchema.minLength = elementNode.path("minLength").asInt(-1);
      eltSchema.maxLength = elementNode.path("maxLength").asInt(-1);
      eltSchema.scale = EdiDataType.extractScale(format);

      // Long TELCO values without scale are kept as strings rather than numbers
      if (StringUtils.startsWithIgnoreCase(format, "TELCO")
        && eltSchema.type == EdiDataType.NUMERIC
        && eltSchema.scale() == 0 && eltSchema.maxLength >= 10) {
        log.debug("Implicitly setting string data type for {}", name);
        eltSchema.type = EdiDataType.STRING;
      }
    }

    return eltSchema;
  }

  /**
   * Builds a fixed, required string element named value that has no schema name or element id.
   */
  public static ElementSchema valueElement() {
    ElementSchema eltSchema = new ElementSchema();
    eltSchema.type = EdiDataType.STRING;
    eltSchema.name = "value";
    eltSchema.isRequired = true;

    return eltSchema;
  }

  /**
   * Acts only when allOf is present; every ref, whether in an array or a single object, is
   * resolved in order, and the enum values accumulate across refs.
   */
  private void parseCodeRefs(String name, JsonNode elementNode, TransactionSchema schema) {
    JsonNode allOfNode = elementNode.get("allOf");
    if (allOfNode != null) {
      type = EdiDataType.ENUM;

      // The schema for the element should contain refs to code schemas
      if (allOfNode.isArray()) {
        Iterator<JsonNode> refsIter = allOfNode.elements();
        while (refsIter.hasNext()) {
          resolveRef(refsIter.next(), schema);
        }
      } else {
        resolveRef(allOfNode, schema);
      }

      // Also warns when allOf refs resolved only to composites, because only enum refs fill
      // enumValues.
      if (enumValues.isEmpty()) {
        log.warn("allOf node without refs inside {}", name);
      }
    }
  }

  /**
   * A ref that resolves to neither an enum nor a composite, including a failed lookup returning
   * null, leaves the element unchanged, since instanceof is false for null.
   */
  private void resolveRef(JsonNode refNode, TransactionSchema schema) {
    String ref = refNode.path("$ref").asText();
    SchemaComponent schemaComp = schema.findSchemaComponentByRef(ref);
    if (schemaComp instanceof EnumSchema enumSchema) {
      enumValues.addAll(enumSchema.enumValues());
    } else if (schemaComp instanceof CompositeElementSchema compositeElementSchema) {
      type = EdiDataType.COMPOSITE;
      compositeElement = compositeElementSchema;
    }
  }

  /**
   * A node counts as an element if it has any one of the id property, a ref or a type.
   */
  public static boolean isElement(JsonNode jsonNode) {
    return jsonNode.has(ELEMENT_ID)
        || jsonNode.has("$ref")
        || jsonNode.has("type");
  }

  /**
   * A null scale or maxLength is not passed on, but -1 values from fromJsonNode are; a composite
   * adds its own elements as sub-elements.
   */
  public ElementWithChildrenDictionary toLegacyElementDictionary() {
    ElementWithChildrenDictionary eltDict = new ElementWithChildrenDictionary();
    eltDict.ediDataType(type)
        .jsonName(name)
        .setIndex(position);
    if (scale != null) {
      eltDict.scale(scale);
    }
    if (maxLength != null) {
      eltDict.length(maxLength);
    }
    eltDict.isArray(isArray);

    if (compositeElement != null) {
      eltDict.setSubElements(compositeElement.eltsToLegacyElementDictionaries());
    }

    return eltDict;
  }

  public FieldMeta toFieldMeta() {
    // The input standard is always NCPDP, whatever schema produced this element.
    return new FieldMeta(InputStandardType.NCPDP, name, type, scale);
  }
}
