/*
 * Opens an Excel workbook with Apache POI and resolves which sheet a path points to. A path that
 * does not exist is read as workbook/sheet: the parent is loaded as the workbook and the last name
 * is taken as the sheet name. An existing path loads the file itself and uses its first sheet. The
 * whole workbook is read in the constructor, and the input stream is closed right after.
 */
package com.cysalix.rflow.core.app.file;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelConnection implements Closeable {
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    public static final long FILE_SIZE_LIMIT = 10L * 1024L * 1024L;
    private File file;
    private File excelFile;
    private String sheetName;
    private Workbook workBook;

    public ExcelConnection(File file) throws IOException {
        this.file = file;
        if (!file.exists()) {
            excelFile = file.getParentFile();
            sheetName = file.getName();
        }
        else {
            excelFile = file;
            sheetName = null;
        }

        FileInputStream fin = new FileInputStream(excelFile);
        try {
            workBook = WorkbookFactory.create(fin);
        }
        catch (InvalidFormatException ex) {
            // Wrapped so callers handle a bad format as an ordinary IOException.
            throw new IOException(ex);
        }
        finally {
            fin.close();
        }
    }

    public Workbook getWorkBook() { return workBook; }

    public File getFile() { return file; }

    public File getExcelFile() { return excelFile; }

    public String getSheetName() { return sheetName; }

    /**
     * For "book.xlsx/Sales" this looks up the sheet named Sales, which may be null if the workbook
     * has no such sheet.
     */
    public Sheet getSheet() {
        return (sheetName != null) ? workBook.getSheet(sheetName) : workBook.getSheetAt(0);
    }

    public List<String> getSheetNames() {
        int count = workBook.getNumberOfSheets();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(workBook.getSheetName(i));
        }
        return names;
    }

    @Override
    public void close() {
        workBook = null;
    }
}
