/*
 * Tests TableReader through TxtUtil.toList: quoting rules, line ends, short rows and the csv
 * encoding and separator.
 */
package net.dallefen.diffupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableReaderTest {

    @TempDir
    File dir;

    @Test
    void quotedFieldsKeepSeparatorsNewlinesAndQuotes() throws IOException {
        File tsv = new File(dir, "data.tsv");
        // Row 1 quotes a tab and doubled quotes (say ""hi"" → say "hi"); row 2 quotes a newline,
        // ends with a bare LF and lacks 説明, which reads as ""; row 4 keeps a quote inside an
        // unquoted field and reads "" as empty; the last row "3" has no line end yet is still
        // read.
        Files.writeString(tsv.toPath(), "ID\t名前\t説明\r\n"
                + "1\t\"a\tb\"\t\"say \"\"hi\"\"\"\r\n"
                + "2\t\"two\nlines\"\n"
                + "4\t5\" screen\t\"\"\r\n"
                + "3", StandardCharsets.UTF_8);
        List<Map<String, String>> list = TxtUtil.toList(tsv);
        assertEquals(4, list.size());
        assertEquals(DiffMakerTest.row("ID", "1", "名前", "a\tb", "説明", "say \"hi\""), list.get(0));
        assertEquals(DiffMakerTest.row("ID", "2", "名前", "two\nlines", "説明", ""), list.get(1));
        assertEquals(DiffMakerTest.row("ID", "4", "名前", "5\" screen", "説明", ""), list.get(2));
        assertEquals("3", list.get(3).get("ID"));
    }

    @Test
    void csvIsReadWithCommasInShiftJis() throws IOException {
        File csv = new File(dir, "data.csv");
        // A .csv file is split on commas and decoded as MS932, and the quoted comma stays inside
        // 品名.
        Files.write(csv.toPath(), "品番,品名\r\nA01,\"ガラス,大\"\r\n".getBytes("MS932"));
        assertEquals(List.of(DiffMakerTest.row("品番", "A01", "品名", "ガラス,大")), TxtUtil.toList(csv));
    }
}
