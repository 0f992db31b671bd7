package hdi.edi.csv;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes the rows into an Excel workbook with one sheet per list (named after the list), numbers as
 * numeric cells and nulls as blank cells. The workbook is streamed and saved to the output file on
 * close.
 */
@Slf4j
public class ExcelOutputMgr implements OutputMgr {
    private final File outFile;
    private final SXSSFWorkbook workbook = new SXSSFWorkbook();
    private final Map<String, Sheet> sheetsByList = new HashMap<>();
    private final Map<String, Integer> rowCountsByList = new HashMap<>();
    private boolean isClosed;

    public ExcelOutputMgr(File outFile) {
        this.outFile = outFile;
    }

    @Override
    public void writeRow(String listName, List<Object> row) {
        Sheet sheet = sheetsByList.computeIfAbsent(listName, name -> workbook.createSheet(WorkbookUtil.createSafeSheetName(name)));
        // Counted here: rows already streamed to disk are no longer known to the sheet
        int rowIndex = rowCountsByList.merge(listName, 1, Integer::sum) - 1;
        Row xlRow = sheet.createRow(rowIndex);
        for (int i = 0; i < row.size(); i++) {
            Object val = row.get(i);
            if (val != null) {
                Cell cell = xlRow.createCell(i);
                if (val instanceof Number number) {
                    cell.setCellValue(number.doubleValue());
                } else {
                    cell.setCellValue(val.toString());
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (isClosed) {
            return;
        }
        isClosed = true;
        try {
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            log.debug("Writing workbook {}", outFile.getPath());
            try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                workbook.write(out);
            }
        } finally {
            workbook.dispose();
            workbook.close();
        }
    }
}
