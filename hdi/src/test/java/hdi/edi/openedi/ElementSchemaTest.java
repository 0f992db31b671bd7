package hdi.edi.openedi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import hdi.edi.legacyparser.EdiDataType;
import hdi.edi.legacyparser.FieldMeta;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Builds element schemas from an OpenEDI document for an X12 SV1 segment and checks what each
 * element gets: its name, type, position, lengths, scale, enum values and required flag. Also
 * checks the legacy element dictionary and the FieldMeta made from those schemas.
 */
class ElementSchemaTest {
  /**
   * X12 SV1 with a composite (C003), a repeating composite (C004), amounts, an enum from two code
   * lists and an element named by its id.
   */
  private static final String SCHEMA = """
      {"openapi": "3.0.1", "components": {"schemas": {
        "SV1": {"type": "object", "x-openedi-segment-id": "SV1", "required": ["ProcedureIdentifier_01"], "properties": {
          "ProcedureIdentifier_01": {"$ref": "#/components/schemas/C003", "x-openedi-element-id": "C003"},
          "LineItemChargeAmount_02": {"type": "string", "format": "X12_R", "minLength": 1, "maxLength": 18, "x-openedi-element-id": "782"},
          "UnitOrBasisForMeasurementCode_03": {"allOf": [{"$ref": "#/components/schemas/X12_ID_355"}], "x-openedi-element-id": "355"},
          "SV104": {"type": "string", "format": "X12_N2", "minLength": 1, "maxLength": 15, "x-openedi-element-id": "380"},
          "DiagnosisCodePointer_07": {"type": "array", "items": {"$ref": "#/components/schemas/C004"}, "x-openedi-element-id": "C004"}}},
        "C003": {"type": "object", "x-openedi-composite-id": "C003", "properties": {
          "ProductServiceIDQualifier_01": {"allOf": [{"$ref": "#/components/schemas/X12_ID_235_a"}, {"$ref": "#/components/schemas/X12_ID_235_b"}], "x-openedi-element-id": "235"},
          "ProcedureCode_02": {"type": "string", "format": "X12_AN", "minLength": 1, "maxLength": 48, "x-openedi-element-id": "234"}}},
        "C004": {"type": "object", "x-openedi-composite-id": "C004", "properties": {
          "DiagnosisCodePointer_01": {"type": "string", "format": "X12_N0", "minLength": 1, "maxLength": 2, "x-openedi-element-id": "1328"}}},
        "X12_ID_235_a": {"type": "string", "enum": ["HC", "WK"]},
        "X12_ID_235_b": {"type": "string", "enum": ["ER", "HC"]},
        "X12_ID_355": {"type": "string", "enum": ["MJ", "UN"]}
      }}}
      """;

  /**
   * Serializes by fields only, ignoring getters, so the legacy dictionary is compared by its
   * stored field values.
   */
  private final ObjectMapper fieldMapper = new ObjectMapper()
      .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
      .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

  @Test
  void elementSchemasFromOpenEdiDocument() throws Exception {
    // findSchemaComponentByRef takes a full "$ref" string, so the prefix is added to the component
    // name.
    SegSchema sv1 = (SegSchema) new TransactionSchema(new ObjectMapper().readTree(SCHEMA))
        .findSchemaComponentByRef(TransactionSchema.REF_PREFIX + "SV1");

    ElementSchema amount = sv1.findElementById("782");
    // The name comes from the property name LineItemChargeAmount_02, turned into snake case with
    // the "_02" suffix dropped. That suffix gives position 2.
    assertEquals("line_item_charge_amount", amount.name());
    assertEquals(EdiDataType.DECIMAL, amount.type());
    // X12_R has no fixed decimals, so its scale is -1. The element is not required because only
    // ProcedureIdentifier_01 is listed as required.
    assertEquals(List.of(2, 1, 18, -1), List.of(amount.position(), amount.minLength(), amount.maxLength(), amount.scale()));
    assertFalse(amount.isRequired());

    ElementSchema unitCount = sv1.findElementById("380");
    // The property SV104 has no "_NN" suffix, so its name is kept as it is.
    assertEquals("SV104", unitCount.name());
    assertEquals(EdiDataType.NUMERIC, unitCount.type());
    assertEquals(2, unitCount.scale());

    ElementSchema unit = sv1.findElementById("355");
    assertEquals(EdiDataType.ENUM, unit.type());
    // An allOf with a single enum reference gives an ENUM type with that list's values, in order.
    assertEquals(List.of("MJ", "UN"), List.copyOf(unit.enumValues()));

    ElementSchema procedure = sv1.findElementById("C003");
    assertEquals(EdiDataType.COMPOSITE, procedure.type());
    // Required, since its property is the one named in "required".
    assertTrue(procedure.isRequired());
    // In the legacy form, the composite keeps its position 1 as its index while sub-elements are
    // indexed from 0. The enum qualifier gets length -1, and procedure_code gets its maxLength of
    // 48.
    assertEquals(fieldMapper.readTree("""
        {"jsonName": "procedure_identifier", "index": 1, "ediDataType": "COMPOSITE", "scale": 0, "length": -1,
         "isArray": false, "subElements": [
          {"jsonName": "product_service_id_qualifier", "index": 0, "ediDataType": "ENUM", "scale": 0, "length": -1,
           "isArray": false, "subElements": null},
          {"jsonName": "procedure_code", "index": 1, "ediDataType": "STRING", "scale": 0, "length": 48,
           "isArray": false, "subElements": null}]}
        """), fieldMapper.valueToTree(procedure.toLegacyElementDictionary()));

    ElementSchema pointer = sv1.findElementById("C004");
    assertEquals(EdiDataType.COMPOSITE, pointer.type());
    // The element is an array of C004, so it is typed COMPOSITE and has no maxLength.
    assertNull(pointer.maxLength());
    // Its index is 7, since the property is DiagnosisCodePointer_07; its length is 0 and isArray
    // is false.
    assertEquals(fieldMapper.readTree("""
        {"jsonName": "diagnosis_code_pointer", "index": 7, "ediDataType": "COMPOSITE", "scale": 0, "length": 0,
         "isArray": false, "subElements": [
          {"jsonName": "diagnosis_code_pointer", "index": 0, "ediDataType": "NUMERIC", "scale": 0, "length": 2,
           "isArray": false, "subElements": null}]}
        """), fieldMapper.valueToTree(pointer.toLegacyElementDictionary()));

    FieldMeta meta = unitCount.toFieldMeta();
    // The FieldMeta carries over the element's name, type and scale.
    assertEquals(List.of(InputStandardType.NCPDP, "SV104", EdiDataType.NUMERIC, 2),
        List.of(meta.inputStandardType(), meta.name(), meta.type(), meta.scale()));
  }
}
