/*
 * Tests MainJFrame.makeDiff, which reads the old and new file lists named in SettingData (xlsx,
 * tsv or csv), compares them by the key column, writes 差分.xlsx or キー重複.xlsx to the output folder
 * and returns the message for the user. The second test also covers the stops for duplicate keys,
 * no difference, an empty key name and a key column with no values.
 */
package net.dallefen.diffupdater;

import static net.dallefen.diffupdater.DiffMakerTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainJFrameTest {

    @TempDir
    File dir;

    /**
     * An old-data workbook with a title above the header row.
     */
    private File oldXlsx() throws Exception {
        // Row 0 holds a title, so the header 品番/価格 sits on the second row, followed by A01=100 and
        // A02=200.
        File file = new File(dir, "old.xlsx");
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet("商品");
            sheet.createRow(0).createCell(0).setCellValue("商品一覧");
            String[][] rows = {{"品番", "価格"}, {"A01", "100"}, {"A02", "200"}};
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i + 1);
                row.createCell(0).setCellValue(rows[i][0]);
                row.createCell(1).setCellValue(rows[i][1]);
            }
            wb.write(out);
        }
        return file;
    }

    private SettingData settings(List<String> files1, List<String> files2) {
        SettingData sd = new SettingData();
        sd.setCompareDataFiles1(files1);
        sd.setCompareDataFiles2(files2);
        // The 1-based header row 2 matches oldXlsx; the tsv and csv files below keep their header
        // on the first line and are still read.
        sd.setHeaderRowNumber(2);
        sd.setDataKeyName("品番");
        sd.setOutFolderPath(dir.getPath());
        return sd;
    }

    @Test
    void makeDiffComparesAllFilesOfEachSide() throws Exception {
        File oldTsv = new File(dir, "old.tsv");
        // The old side is the workbook (A01, A02) plus this tsv (A03).
        Files.writeString(oldTsv.toPath(), "品番\t価格\r\nA03\t300\r\n", StandardCharsets.UTF_8);
        File newCsv = new File(dir, "new.csv");
        // The MS932 csv keeps A01, changes A02 to 250, adds A04 and has a row with an empty key.
        Files.write(newCsv.toPath(), "品番,価格\r\nA01,100\r\nA02,250\r\n,999\r\nA04,400\r\n".getBytes("MS932"));

        String message = MainJFrame.makeDiff(settings(List.of(oldXlsx().getPath(), oldTsv.getPath()), List.of(newCsv.getPath())));

        File diff = new File(dir, "差分.xlsx");
        assertEquals("差分ファイルを作成しました\n" + diff.getPath(), message);
        Map<String, String> kinds = new HashMap<>();
        for (Map<String, String> map : XlsUtil.toList(diff, 1)) {
            kinds.put(map.get("品番"), map.get("差分種別"));
        }
        // Unchanged A01 and the empty-key row do not appear, and the change types come out as 変更,
        // 追加 and 削除.
        assertEquals(Map.of("A02", "変更", "A04", "追加", "A03", "削除"), kinds);
    }

    @Test
    void makeDiffStopsAtDuplicateKeysNoDifferenceOrAnEmptyOrUnknownKey() throws Exception {
        File newTsv = new File(dir, "new.tsv");
        // A01 appears twice on the new side, which stops makeDiff before any comparison.
        Files.writeString(newTsv.toPath(), "品番\t価格\r\nA01\t1\r\nA01\t2\r\n", StandardCharsets.UTF_8);
        String old = oldXlsx().getPath();

        String message = MainJFrame.makeDiff(settings(List.of(old), List.of(newTsv.getPath())));
        assertTrue(message.startsWith("キー項目の値が重複しています"), message);
        // The one repeat of A01 is listed under the sheet name Sheet1 even though it comes from a
        // tsv.
        assertEquals(List.of(row("シート名", "Sheet1", "重複-品番", "A01")), XlsUtil.toList(new File(dir, "キー重複.xlsx"), 1));

        // Comparing the same file with itself gives no differences.
        assertEquals("差分はありません", MainJFrame.makeDiff(settings(List.of(old), List.of(old))));
        SettingData noKey = settings(List.of(old), List.of(old));
        noKey.setDataKeyName("");
        // An empty key name is rejected before any file is compared.
        assertEquals("キー項目名を入力してください", MainJFrame.makeDiff(noKey));
        noKey.setDataKeyName("品名");
        // 品名 is not a column, so every row's key is empty and the message names the key.
        assertEquals("キー項目の値があるデータがありません\n品名", MainJFrame.makeDiff(noKey));
    }
}
