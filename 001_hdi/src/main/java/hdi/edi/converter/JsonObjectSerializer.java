package hdi.edi.converter;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes claims, payments, error objects and segment JsonNodes as one JSON array (optionally
 * formatted) or as JSON lines, one compact object per line.
 */
public class JsonObjectSerializer implements AutoCloseable {

    public JsonObjectSerializer(Writer writer, boolean isJsonLines, boolean isFormatJson) {
        throw new UnsupportedOperationException("TODO #5");
    }

    public void writeStart() throws IOException {
        throw new UnsupportedOperationException("TODO #5");
    }

    public void writeEnd() throws IOException {
        throw new UnsupportedOperationException("TODO #5");
    }

    public void serialize(Object obj) throws IOException {
        throw new UnsupportedOperationException("TODO #5");
    }

    public void flush() throws IOException {
        throw new UnsupportedOperationException("TODO #5");
    }

    @Override
    public void close() throws IOException {
        throw new UnsupportedOperationException("TODO #5");
    }
}
