package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import hdi.model.ClaimOrPayment;
import hdi.model.claim.Claim;
import hdi.model.payment.Payment;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.bson.types.ObjectId;

/**
 * Class that takes java objects that have been parsed from the EDI, and converts them into
 * CSV data by writing records to its outputMgr
 */
@Accessors(chain = true, fluent = true)
public class CsvConverter {
    /**
     * Shared by every instance. Include.ALWAYS keeps null-valued properties as keys in the tree,
     * so a blank field still reaches the converter. Dates are written as ISO-style strings rather
     * than numeric timestamps. Beans with no properties become {} instead of throwing.
     */
    public static final ObjectMapper JSON_SERIALIZER_FOR_CSV = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false) // Keep this false if we are going to serialize empty beans
            .configure(SerializationFeature.INDENT_OUTPUT, false)
            .configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, false)
            .configure(SerializationFeature.CLOSE_CLOSEABLE, false)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setSerializationInclusion(JsonInclude.Include.ALWAYS) // This is important
            .registerModule(new JavaTimeModule())
            ;
    @Getter
    private final OutputMgr outputMgr;
    private final JsonToCsvConverter converter;
    @Getter
    private final ConversionSchema schema;
    @Setter
    private boolean isSuppressIdGeneration = false;

    /**
     * Constructor that optionally writes headers to the output file and sets up
     * the JsonToCsvConverter.
     * @param schema The schema that defines the conversion rules
     * @param outputMgr The output manager where to send the Csv data
     */
    public CsvConverter(ConversionSchema schema, OutputMgr outputMgr) {
        this.schema = schema;
        this.outputMgr = outputMgr;
        converter = new JsonToCsvConverter(schema);
        // Headers go out from the constructor, once per instance and before any rows. Building a
        // second converter on the same outputMgr writes them again.
        if (schema.isOutputHeaders()) {
            writeHeaders();
        }
    }

    /**
     * Converts the provided list of claims or payment objects into
     * CSV records and writes them to the outputMgr
     * @param objsToConvert The objects to turn into CSV data
     */
    public void convert(List<? extends ClaimOrPayment> objsToConvert) {
        performConversion(objsToConvert);
    }

    private void performConversion(List<? extends ClaimOrPayment> objsToConvert) {
        // Objects are converted and written one at a time in list order. If one throws, rows for
        // the earlier objects have already been written.
        for (ClaimOrPayment obj : objsToConvert) {
            writeRows(convertClaimOrPayment(converter, obj));
        }
    }

    private void writeHeaders() {
        for (var headersAndName : schema.headers().entrySet()) {
            outputMgr.writeRow(headersAndName.getKey(), headersAndName.getValue());
        }
    }

    private void writeRows(CsvConversionResults csvConversionResults) {
        for (var listAndName : csvConversionResults.getLists().entrySet()) {
            var name = listAndName.getKey();
            // Lists whose names the schema does not recognise are dropped without notice.
            if (schema.isValidListName(name)) {
                outputMgr.writeRows(name, listAndName.getValue());
            }
        }
    }

    /**
     * The main conversion function. This takes a Claim or Payment and
     * returns a result
     */
    private CsvConversionResults convertClaimOrPayment(JsonToCsvConverter converter, ClaimOrPayment claimOrPayment) {
        Object objForJson;
        if (claimOrPayment instanceof Claim claim) {
            var claimCsv = new ClaimCsv(claim, claim.transactionType());
            // Each object gets a fresh 24-character hex ObjectId. With suppression on, no id is
            // assigned here.
            if(!isSuppressIdGeneration) {
                claimCsv.id(ObjectId.get().toHexString());
            }

            objForJson = claimCsv;
        } else if (claimOrPayment instanceof Payment payment) {
            var paymentCsv = new PaymentCsv(payment);
            if(!isSuppressIdGeneration) {
                paymentCsv.id(ObjectId.get().toHexString());
            }
            objForJson = paymentCsv;
        } else {
            throw new IllegalArgumentException("Only claims or payments please");
        }

        // Jackson will perform the de/serialization.
        JsonNode rootNode = JSON_SERIALIZER_FOR_CSV.valueToTree(objForJson);

        // Now we have a POJO that has been serialized into JSON. Pass it off to the converter to process it
        return converter.convertJson((ObjectNode) rootNode);
    }
}
