/*
 * Parses raw NCPDP fields against segment schemas built from an inline OpenAPI-style document, and
 * checks each field's id, derived name and typed value. A field string is a two-character id
 * followed by its value. The segment's schema decides whether the value becomes a string, an
 * Integer or a BigDecimal. An id the schema lacks keeps only its raw value.
 */
package hdi.ncpdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import hdi.edi.openedi.SegSchema;
import hdi.edi.openedi.TransactionSchema;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class NcpdpFieldTest {
    /**
     * NCPDP D.0 claim (07) and pricing (11) segments: fields 402-D2 9(12), 407-D7 x(19),
     * 442-E7 9(7)v999, 403-D3 9(2) and 409-D9 s9(6)v99.
     */
    private static final String SCHEMA = """
            {"components": {"schemas": {
              "Claim": {"type": "object", "x-openedi-segment-id": "07", "properties": {
                "PrescriptionServiceReferenceNumber_01": {"type": "string", "format": "TELCO_N0", "maxLength": 12, "x-openedi-element-id": "D2"},
                "ProductServiceID_02": {"type": "string", "format": "TELCO_AN", "maxLength": 19, "x-openedi-element-id": "D7"},
                "QuantityDispensed_03": {"type": "string", "format": "TELCO_N3", "maxLength": 10, "x-openedi-element-id": "E7"},
                "FillNumber_04": {"type": "string", "format": "TELCO_N0", "maxLength": 2, "x-openedi-element-id": "D3"}}},
              "Pricing": {"type": "object", "x-openedi-segment-id": "11", "properties": {
                "IngredientCostSubmitted_01": {"type": "string", "format": "TELCO_D2", "maxLength": 8, "x-openedi-element-id": "D9"}}}
            }}}
            """;

    @Test
    void fieldsAreTypedBySegmentSchema() throws Exception {
        // The segment schemas are found by REF_PREFIX plus the component name and cast to
        // SegSchema.
        TransactionSchema schema = new TransactionSchema(new ObjectMapper().readTree(SCHEMA));
        SegSchema claim = (SegSchema) schema.findSchemaComponentByRef(TransactionSchema.REF_PREFIX + "Claim");
        SegSchema pricing = (SegSchema) schema.findSchemaComponentByRef(TransactionSchema.REF_PREFIX + "Pricing");

        NcpdpField productId = NcpdpField.parse(claim, "D7123");
        assertEquals("D7", productId.id());
        // The name comes from the property ProductServiceID_02, with its position suffix dropped,
        // in lower snake case.
        assertEquals("product_service_id", productId.name());
        assertEquals("123", productId.val());
        // implied decimals
        assertEquals(new BigDecimal("30.000"), NcpdpField.parse(claim, "E730000").val());
        // A short TELCO_N0 value becomes an Integer, so "01" gives 1.
        assertEquals(1, NcpdpField.parse(claim, "D301").val());
        // long numbers without decimals stay strings, leading zeros kept
        assertEquals("000001234567", NcpdpField.parse(claim, "D2000001234567").val());
        // signed dollar amounts: the last character carries the sign and the last digit
        assertEquals(new BigDecimal("12.50"), NcpdpField.parse(pricing, "D9125{").val());
        // "001J" reads as 0011 with a negative sign, giving -0.11.
        assertEquals(new BigDecimal("-0.11"), NcpdpField.parse(pricing, "D9001J").val());

        NcpdpField unknown = NcpdpField.parse(claim, "ZZ5");
        // ZZ has no schema property, so its name and typed value are null while rawVal keeps "5".
        assertNull(unknown.name());
        assertNull(unknown.val());
        assertEquals("5", unknown.rawVal());
    }
}
