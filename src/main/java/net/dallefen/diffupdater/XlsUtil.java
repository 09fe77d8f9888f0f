/*
 * Converts spreadsheet files into lists of row maps and writes such lists back out as styled
 * workbooks. Reading opens a workbook with getWorkBook, takes header names from one row through
 * getHeaderRowValues, and turns each later row into an ordered map keyed by those headers, with
 * every cell rendered by getCellValue. Writing goes through toXls, which sends lists marked with a
 * "_CHG_TYPE_" key to toDiffXls and all others to toPlainXls. toDiffXls groups rows into sheets
 * with makeSheetMap and colours each row by its change kind.
 */
package net.dallefen.diffupdater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsUtil {

    /**
     * WorkbookFactory detects the format from the stream content, not the file extension; the
     * stream is closed once the workbook is built.
     */
    public static Workbook getWorkBook(File xlsFile) throws IOException {
        try (FileInputStream in = new FileInputStream(xlsFile)) {
            return WorkbookFactory.create(in);
        }
    }

    /**
     * Only the name decides the format: a case-insensitive ".xls" ending gives the binary format,
     * and any other name, such as ".xlsx" or no extension, gives the XML format.
     */
    public static Workbook newWorkBook(File xlsFile) throws IOException {
        if (xlsFile.getName().toLowerCase().endsWith(".xls")) {
            return new HSSFWorkbook();
        } else {
            return new XSSFWorkbook();
        }
    }

    /**
     * Reads only the first sheet. headerRowNum is 1-based, so 3 reads row index 2, and -1 means
     * the sheet's first physical row.
     */
    public static List<String> getHeaderList(File xlsFile, int headerRowNum)
            throws IOException {
        try (Workbook wb = getWorkBook(xlsFile)) {
            Sheet sheet = wb.getSheetAt(0);
            int firstRowNum = headerRowNum == -1 ? sheet.getFirstRowNum()
                    : headerRowNum - 1;
            return getHeaderRowValues(sheet, firstRowNum);
        }
    }

    /**
     * Reads every sheet, using the same header row number on each, and returns one map per
     * non-null data row with the sheet name stored under "シート名" as its first entry.
     */
    public static List<Map<String, String>> toList(File xlsFile, int headerRowNum)
            throws IOException {
        List<Map<String, String>> list = new ArrayList<>();
        try (Workbook wb = getWorkBook(xlsFile)) {
            for (int k = 0; k < wb.getNumberOfSheets(); k++) {
                Sheet sheet = wb.getSheetAt(k);
                String snm = sheet.getSheetName();
                int firstRowNum = headerRowNum == -1 ? sheet.getFirstRowNum()
                        : headerRowNum - 1;
                int lastRowNum = sheet.getLastRowNum();
                // A sheet with no row at the header position is skipped entirely.
                Row firstRow = sheet.getRow(firstRowNum);
                if (firstRow == null) {
                    continue;
                }
                // getLastCellNum is one past the last cell, so with cells in columns 2 to 5 the
                // range is startIdx 2 and endIdx 6, matching the 4 names from getHeaderRowValues.
                int startIdx = firstRow.getFirstCellNum();
                int endIdx = firstRow.getLastCellNum();

                List<String> header = getHeaderRowValues(sheet, firstRowNum);

                // Data starts on the row after the header and the bound includes lastRowNum, which
                // is a 0-based index of the last row.
                for (int i = firstRowNum + 1; i < lastRowNum + 1; i++) {
                    Row row = sheet.getRow(i);
                    if (row == null) {
                        continue;
                    }

                    Map<String, String> map = new LinkedHashMap<>();
                    map.put("シート名", snm);
                    for (int j = startIdx; j < endIdx; j++) {
                        // If two columns share a header name, the later value overwrites the
                        // earlier one while keeping the key's first position; a header equal to
                        // "シート名" overwrites the sheet name.
                        String key = header.get(j - startIdx);
                        // Cells missing from a short row come back null and are stored as "".
                        String cellValue = getCellValue(row.getCell(j));
                        map.put(key, cellValue);
                    }
                    // Drops columns whose header was blank or held only spaces and newlines.
                    map.remove("");
                    list.add(map);
                }
            }
        }
        return list;
    }

    /**
     * An empty list writes nothing and returns the file unchanged. The format is chosen from the
     * first map only, so every map is expected to share its kind.
     */
    public static File toXls(List<Map<String, String>> list, File xlsFile, boolean oneSheet)
            throws IOException {
        if (list.isEmpty()) {
            return xlsFile;
        }
        if (list.get(0).containsKey("_CHG_TYPE_")) {
            return toDiffXls(list, xlsFile, oneSheet);
        } else {
            return toPlainXls(list, xlsFile);
        }
    }

    private static File toPlainXls(List<Map<String, String>> list, File xlsFile)
            throws IOException {
        // The font and styles belong to this workbook and cannot be shared with another.
        Workbook wb = newWorkBook(xlsFile);
        Font font = wb.createFont();
        font.setFontHeightInPoints((short) 11);
        font.setFontName("ＭＳ Ｐゴシック");
        CellStyle defaultStyle = wb.createCellStyle();
        defaultStyle.setFont(font);
        defaultStyle.setBorderTop(BorderStyle.THIN);
        defaultStyle.setBorderBottom(BorderStyle.THIN);
        defaultStyle.setBorderLeft(BorderStyle.THIN);
        defaultStyle.setBorderRight(BorderStyle.THIN);
        CellStyle defaultWrapStyle = wb.createCellStyle();
        defaultWrapStyle.cloneStyleFrom(defaultStyle);
        defaultWrapStyle.setWrapText(true);

        Sheet sheet = wb.createSheet("Sheet1");
        sheet.setFitToPage(true);
        sheet.setAutobreaks(true);
        PrintSetup ps = sheet.getPrintSetup();
        // Fit width 1 and height 0 scale printing to one page wide with any number of pages tall.
        ps.setFitWidth((short) 1);
        ps.setFitHeight((short) 0);

        // Every map is assumed to list its values in the same key order as the first, since data
        // cells are placed by position under these headers.
        Set<String> header = list.get(0).keySet();
        List<CellStyle> styles = new ArrayList<>();
        for (int i = 0; i < header.size(); i++) {
            styles.add(defaultStyle);
        }

        Row row0 = sheet.createRow(0);
        int i = 0;
        for (String h : header) {
            Cell cell = row0.createCell(i);
            cell.setCellStyle(styles.get(i));
            cell.setCellValue(h);
            i++;
        }

        int rowIdx = 1;
        for (Map<String, String> map : list) {
            Row row = sheet.createRow(rowIdx);
            int j = 0;
            for (String value : map.values()) {
                Cell cell = row.createCell(j);
                cell.setCellStyle(styles.get(j));
                cell.setCellValue(value);
                j++;
            }
            rowIdx++;
        }

        // 折り返し列は固定幅、それ以外は幅の自動調整
        for (int j = 0; j < header.size(); j++) {
            if (styles.get(j) == defaultWrapStyle) {
                // Widths are in 1/256 of a character, so 256 * 36 is 36 characters.
                sheet.setColumnWidth(j, 256 * 36);
            } else {
                sheet.autoSizeColumn(j);
            }
        }

        try (BufferedOutputStream fo = new BufferedOutputStream(
                new FileOutputStream(xlsFile))) {
            wb.write(fo);
        }

        return xlsFile;
    }

    /**
     * Rows are grouped by their "シート名" value, with sheets ordered by first appearance. That key is
     * removed from each input map as it is grouped, so the caller's maps change. With oneSheet
     * true, or when the first map has no such key, all rows go on one sheet and the key stays as a
     * column.
     */
    private static Map<String, List<Map<String, String>>> makeSheetMap(
            List<Map<String, String>> list, boolean oneSheet) {
        Map<String, List<Map<String, String>>> sheetMap = new LinkedHashMap<>();
        if (!oneSheet && list.get(0).keySet().contains("シート名")) {
            for (Map<String, String> map : list) {
                String shName = map.get("シート名");
                List<Map<String, String>> sList = sheetMap.get(shName);
                if (sList == null) {
                    sList = new ArrayList<>();
                }
                sList.add(map);
                sheetMap.put(shName, sList);
                map.remove("シート名");
            }
        } else {
            sheetMap.put("Sheet1", list);
        }
        return sheetMap;
    }

    private static File toDiffXls(List<Map<String, String>> list, File xlsFile, boolean oneSheet)
            throws IOException {
        Map<String, List<Map<String, String>>> sheetMap = makeSheetMap(list, oneSheet);
        Workbook wb = newWorkBook(xlsFile);
        Font font = wb.createFont();
        font.setFontHeightInPoints((short) 11);
        font.setFontName("ＭＳ Ｐゴシック");
        CellStyle defaultStyle = wb.createCellStyle();
        defaultStyle.setFont(font);
        defaultStyle.setBorderTop(BorderStyle.THIN);
        defaultStyle.setBorderBottom(BorderStyle.THIN);
        defaultStyle.setBorderLeft(BorderStyle.THIN);
        defaultStyle.setBorderRight(BorderStyle.THIN);
        CellStyle defaultWrapStyle = wb.createCellStyle();
        defaultWrapStyle.cloneStyleFrom(defaultStyle);
        defaultWrapStyle.setWrapText(true);
        CellStyle addDataStyle = wb.createCellStyle();
        addDataStyle.cloneStyleFrom(defaultStyle);
        addDataStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        addDataStyle.setFillForegroundColor(IndexedColors.SKY_BLUE.getIndex());
        CellStyle chgDataStyle = wb.createCellStyle();
        chgDataStyle.cloneStyleFrom(defaultStyle);
        chgDataStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        chgDataStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        CellStyle delDataStyle = wb.createCellStyle();
        delDataStyle.cloneStyleFrom(defaultStyle);
        delDataStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        delDataStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT
                .getIndex());

        for (String sheetName : sheetMap.keySet()) {
            Sheet sheet = wb.createSheet(sheetName);
            sheet.setFitToPage(true);
            sheet.setAutobreaks(true);
            PrintSetup ps = sheet.getPrintSetup();
            ps.setFitWidth((short) 1);
            ps.setFitHeight((short) 0);

            // The header for each sheet comes from its first row, minus the change-type key, which
            // is shown instead as a last column.
            list = sheetMap.get(sheetName);
            Set<String> header = new LinkedHashSet<>(list.get(0).keySet());
            header.remove("_CHG_TYPE_");
            List<CellStyle> styles = new ArrayList<>();
            for (int i = 0; i < header.size(); i++) {
                styles.add(defaultStyle);
            }

            Row row0 = sheet.createRow(0);
            int i = 0;
            for (String h : header) {
                Cell cell = row0.createCell(i);
                cell.setCellStyle(styles.get(i));
                cell.setCellValue(h);
                i++;
            }
            // The extra column sits after all data columns, at index header.size().
            Cell hdCell = row0.createCell(i);
            hdCell.setCellStyle(defaultStyle);
            hdCell.setCellValue("差分種別");

            int rowIdx = 1;
            for (Map<String, String> map : list) {
                Row row = sheet.createRow(rowIdx);
                int colIdx = 0;

                // A null change type would throw here, since switching on a String needs a
                // non-null value.
                String chgType = map.get("_CHG_TYPE_");
                switch (chgType) {
                    case "ADD":
                        for (String itemName : header) {
                            Cell cell = row.createCell(colIdx);
                            cell.setCellStyle(addDataStyle);
                            cell.setCellValue(map.get(itemName));
                            colIdx++;
                        }
                        Cell addCell = row.createCell(colIdx);
                        addCell.setCellStyle(defaultStyle);
                        addCell.setCellValue("追加");
                        break;
                    case "DEL":
                        for (String itemName : header) {
                            Cell cell = row.createCell(colIdx);
                            cell.setCellStyle(delDataStyle);
                            cell.setCellValue(map.get(itemName));
                            colIdx++;
                        }
                        Cell delCell = row.createCell(colIdx);
                        delCell.setCellStyle(defaultStyle);
                        delCell.setCellValue("削除");
                        break;
                    default:
                        // Any value other than "ADD" or "DEL" is treated as a change: the first
                        // four characters are skipped and the rest is split on ";" into changed
                        // column names. For example, if the text after the fourth character is
                        // "name;addr", only the name and addr cells are highlighted. The -1 limit
                        // keeps trailing empty items.
                        String[] items = chgType.substring(4).split(";", -1);
                        Set<String> itemSet = new HashSet<>(Arrays.asList(items));
                        for (String itemName : header) {
                            Cell cell = row.createCell(colIdx);
                            if (itemSet.contains(itemName)) {
                                cell.setCellStyle(chgDataStyle);
                            } else {
                                cell.setCellStyle(styles.get(colIdx));
                            }
                            cell.setCellValue(map.get(itemName));
                            colIdx++;
                        }
                        Cell chgCell = row.createCell(colIdx);
                        chgCell.setCellStyle(defaultStyle);
                        chgCell.setCellValue("変更");
                        break;
                }
                rowIdx++;
            }

            // 折り返し列は固定幅、それ以外は幅の自動調整
            for (int j = 0; j < header.size(); j++) {
                if (styles.get(j) == defaultWrapStyle) {
                    sheet.setColumnWidth(j, 256 * 36);
                } else {
                    sheet.autoSizeColumn(j);
                }
            }
        }

        try (BufferedOutputStream fo = new BufferedOutputStream(
                new FileOutputStream(xlsFile))) {
            wb.write(fo);
        }
        return xlsFile;
    }

    /**
     * Returns an empty list when the row is absent. Null cells inside the range still add "",
     * keeping positions aligned with cell indexes.
     */
    private static List<String> getHeaderRowValues(Sheet sheet, int rowIdx) {
        List<String> list = new ArrayList<>();
        Row row = sheet.getRow(rowIdx);
        if (row == null) {
            return list;
        }
        for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            // Removes newlines, ASCII spaces and full-width spaces, so a header written as "氏 名"
            // over two lines becomes "氏名".
            list.add(getCellValue(cell).replaceAll("[\n 　]", ""));
        }
        return list;
    }

    /**
     * Returns "" for null, blank, boolean and error cells, and for formulas that cannot be
     * evaluated.
     */
    public static String getCellValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType ctype = cell.getCellType();
        if (ctype == CellType.STRING) {
            CellStyle cellStyle = cell.getCellStyle();
            String formatStr = cellStyle.getDataFormatString();
            if (formatStr == null) {
                formatStr = "";
            }
            // Quotes are stripped from the format so that literal text around "@" stays. For
            // example, a format of "ID-"@ becomes ID-@, and a value of 123 is returned as ID-123.
            formatStr = formatStr.replace("\"", "");
            String cellValue = cell.getStringCellValue();

            if (formatStr.contains("@")) {
                return formatStr.replace("@", cellValue);
            } else {
                return cellValue;
            }
        } else if (ctype == CellType.NUMERIC) {
            // DataFormatter renders the number as it would display under the cell's format, for
            // example dates or grouped digits.
            DataFormatter formatter = new DataFormatter();
            return formatter.formatCellValue(cell);
        } else if (ctype == CellType.FORMULA) {
            Workbook wb = cell.getSheet().getWorkbook();
            CreationHelper creationHelper = wb.getCreationHelper();
            try {
                FormulaEvaluator evaluator = creationHelper.createFormulaEvaluator();
                // evaluateInCell replaces the formula with its computed value in the in-memory
                // cell and returns that cell, so the recursion formats the result by its new type;
                // the source file is not rewritten.
                return getCellValue(evaluator.evaluateInCell(cell));
            } catch (NotImplementedException ex) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Reads every sheet of a sample workbook using each sheet's first row as header and prints one
     * map per data row.
     */
    public static void main(String[] args) throws IOException {
        File xlsFile = new File("C:/Users/sample_user/desktop/北陸A.xlsx");
        List<Map<String, String>> list = XlsUtil.toList(xlsFile, -1);
        for (Map<String, String> map : list) {
            System.out.println(map);
        }
    }
}
