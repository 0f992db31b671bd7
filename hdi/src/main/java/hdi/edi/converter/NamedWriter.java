package hdi.edi.converter;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A writer with a name used in log messages. Closing it closes the writer.
 */
@Getter
@Accessors(fluent = true)
public class NamedWriter implements AutoCloseable {
    private final String name;
    private final Writer writer;

    public NamedWriter(Writer writer) {
        this("writer", writer);
    }

    public NamedWriter(String name, Writer writer) {
        this.name = name;
        this.writer = writer;
    }

    /**
     * UTF-8 writer on System.out. Its close only flushes, so System.out stays open and a flush after
     * close still works.
     */
    public static NamedWriter stdOut() {
        return new NamedWriter("standard output", new StdOutWriter());
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    private static class StdOutWriter extends FilterWriter {
        StdOutWriter() {
            super(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }
}
