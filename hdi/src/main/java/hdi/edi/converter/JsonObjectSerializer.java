package hdi.edi.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.Writer;

import lombok.SneakyThrows;

/**
 * Writes claims, payments, error objects and segment JsonNodes as one JSON array (optionally
 * formatted) or as JSON lines, one compact object per line.
 * <p>
 * The writer stays open: whoever opened it closes it. Nulls are left out; dates and times are
 * ISO text.
 */
public class JsonObjectSerializer implements AutoCloseable {

    static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(SerializationFeature.FLUSH_AFTER_WRITE_VALUE)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private final JsonGenerator generator;
    private final boolean isJsonLines;
    private boolean isEnded;

    @SneakyThrows(IOException.class)
    public JsonObjectSerializer(Writer writer, boolean isJsonLines, boolean isFormatJson) {
        this.isJsonLines = isJsonLines;
        generator = MAPPER.getFactory().createGenerator(writer)
                .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        // Lines are ended explicitly, so no separator goes between root values
        generator.setRootValueSeparator(null);
        if (isFormatJson && !isJsonLines) {
            // One array element per line, each object indented
            generator.setPrettyPrinter(new DefaultPrettyPrinter()
                    .withArrayIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE));
        }
    }

    /**
     * Opens the top-level array; nothing in JSONL mode.
     */
    public void writeStart() throws IOException {
        if (!isJsonLines) {
            generator.writeStartArray();
        }
    }

    /**
     * Closes the top-level array (and whatever a failed write left open); nothing in JSONL mode.
     * A second call does nothing.
     */
    public void writeEnd() throws IOException {
        if (!isJsonLines && !isEnded) {
            isEnded = true;
            while (generator.getOutputContext().inArray() || generator.getOutputContext().inObject()) {
                if (generator.getOutputContext().inArray()) {
                    generator.writeEndArray();
                } else {
                    generator.writeEndObject();
                }
            }
        }
        generator.flush();
    }

    /**
     * A POJO (claim, payment, error) or a JsonNode: an array element, or one line in JSONL mode.
     */
    public void serialize(Object obj) throws IOException {
        MAPPER.writeValue(generator, obj);
        if (isJsonLines) {
            generator.writeRaw('\n');
        }
    }

    public void flush() throws IOException {
        generator.flush();
    }

    /**
     * Flushes; the writer itself is left open.
     */
    @Override
    public void close() throws IOException {
        generator.close();
    }
}
