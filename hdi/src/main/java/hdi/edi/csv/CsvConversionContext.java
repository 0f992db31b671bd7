package hdi.edi.csv;

import hdi.edi.converter.OutputFormat;
import hdi.edi.parser.TransactionType;

import java.io.File;
import java.io.Writer;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * One CSV/Excel output: an output file or a writer, the lists to convert and the schema name. The
 * converter is created by initConverter once the transaction type is known.
 */
@Accessors(fluent = true)
public class CsvConversionContext {
    private final File outFile;
    private final Writer writer;
    private final List<String> listNames;
    private final String schemaName;
    /**
     * Null until initConverter
     */
    @Getter
    private CsvConverter converter;

    public CsvConversionContext(File outFile, Writer writer, List<String> listNames, String schemaName) {
        this.outFile = outFile;
        this.writer = writer;
        this.listNames = listNames;
        this.schemaName = schemaName;
    }

    /**
     * Finds the schema, creates the output manager for the format and the converter, which is
     * stored and returned.
     */
    public CsvConverter initConverter(SchemaHolder schemaHolder, OutputFormat outputFormat, TransactionType transactionType) {
        ConversionSchema schema = schemaHolder.findSchema(schemaName, transactionType, listNames);
        OutputMgr outputMgr;
        if (outputFormat == OutputFormat.EXCEL) {
            if (outFile == null) {
                throw new CsvConversionException("You must provide output file when converting to Excel.");
            }
            outputMgr = new ExcelOutputMgr(outFile);
        } else if (writer != null) {
            outputMgr = new CsvOutputMgr(schema, writer);
        } else {
            outputMgr = new CsvOutputMgr(schema, outFile);
        }
        // The converter writes the header rows right away
        converter = new CsvConverter(schema, outputMgr);
        return converter;
    }
}
