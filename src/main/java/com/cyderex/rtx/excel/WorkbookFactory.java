package com.cyderex.rtx.excel;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Creates the empty workbooks of the Excel export: XLS (HSSF) and XLSX (XSSF).
 */
public final class WorkbookFactory {

    /** Constructor. */
    private WorkbookFactory() {
    }

    /**
     * Creates an empty Excel 97-2003 workbook.
     * @return the XLS workbook
     */
    public static Workbook createXLSWorkbook() {
        // Holds at most 65,536 rows and 256 columns per sheet.
        return new HSSFWorkbook();
    }

    /**
     * Creates an empty Office Open XML workbook.
     * @return the XLSX workbook
     */
    public static Workbook createXLSXWorkbook() {
        // Holds at most 1,048,576 rows and 16,384 columns per sheet.
        return new XSSFWorkbook();
    }
}
