/*
 * Turns each row given to writeRow into one text line. Values are formatted one by one, joined
 * with the schema's separator and written to the writer chosen for the list. With a caller's
 * writer every list shares it. Otherwise a file writer is opened the first time a list needs its
 * file and kept for reuse. close must be called to flush the caller's writer and to close the file
 * writers it opened.
 */
package hdi.edi.csv;

import hdi.util.FilesUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes CSV rows with the schema's separator and null value, quoted as in RFC 4180. Either every
 * list goes to the given writer, or each list goes to the output file, or to the output file with
 * the list's fileSuffix ("out.csv" and "_lines" give "out_lines.csv"). Lists that map to the same
 * file share it.
 */
@Slf4j
public class CsvOutputMgr implements OutputMgr {
    /**
     * CRLF is the line ending RFC 4180 prescribes.
     */
    private static final String LINE_END = "\r\n";

    private final ConversionSchema schema;
    /**
     * The caller's writer; it is flushed, not closed
     */
    private final Writer writer;
    private final File outFile;
    /**
     * Keyed by file, so two lists that resolve to the same file share one writer and their rows
     * interleave in call order.
     */
    private final Map<File, Writer> writersByFile = new LinkedHashMap<>();

    public CsvOutputMgr(ConversionSchema schema, Writer writer) {
        this.schema = schema;
        this.writer = writer;
        this.outFile = null;
    }

    public CsvOutputMgr(ConversionSchema schema, File outFile) {
        this.schema = schema;
        this.writer = null;
        this.outFile = outFile;
    }

    @Override
    @SneakyThrows(IOException.class)
    public void writeRow(String listName, List<Object> row) {
        Writer out = getWriter(listName);
        StringBuilder line = new StringBuilder();
        // A row of 1, null and "a,b" with separator "," becomes: 1, then the null value, then
        // "a,b" in quotes.
        for (int i = 0; i < row.size(); i++) {
            if (i > 0) {
                line.append(schema.separator());
            }
            line.append(formatValue(row.get(i)));
        }
        // The whole line is built first, then written in a single call.
        out.write(line.append(LINE_END).toString());
    }

    @Override
    public void close() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        for (Writer fileWriter : writersByFile.values()) {
            fileWriter.close();
        }
        // Clearing the map keeps a second close from closing the file writers again.
        writersByFile.clear();
    }

    private String formatValue(Object val) {
        // The null value is returned as it is, never quoted.
        if (val == null) {
            return schema.nullValue();
        }
        // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
        String s = val instanceof BigDecimal bigDecimal ? bigDecimal.toPlainString() : val.toString();
        // A value that holds the separator, a quote, CR or LF is quoted and its quotes doubled: He
        // said "hi" becomes "He said ""hi""".
        if (s.contains(schema.separator()) || StringUtils.containsAny(s, '"', '\r', '\n')) {
            s = '"' + s.replace("\"", "\"\"") + '"';
        }
        return s;
    }

    private Writer getWriter(String listName) throws IOException {
        // In writer mode, list names and file suffixes play no part.
        if (writer != null) {
            return writer;
        }
        File file = getFileForList(listName);
        Writer fileWriter = writersByFile.get(file);
        if (fileWriter == null) {
            // getAbsoluteFile is needed because a bare name such as "out.csv" has no parent of its
            // own.
            File dir = file.getAbsoluteFile().getParentFile();
            Files.createDirectories(dir.toPath());
            log.debug("Writing list {} to {}", listName, file.getPath());
            // The default open options create the file or truncate an existing one.
            fileWriter = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
            writersByFile.put(file, fileWriter);
        }
        return fileWriter;
    }

    private File getFileForList(String listName) {
        String suffix = schema.getListSchema(listName).fileSuffix();
        if (StringUtils.isBlank(suffix)) {
            return outFile;
        }
        // When outFile is a bare name its parent is null, and File(null, name) resolves against
        // the current directory.
        return new File(outFile.getParentFile(), FilesUtils.getFileNameWithSuffix(outFile, suffix));
    }
}
