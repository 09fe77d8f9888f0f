/*
 * End-to-end tests of the update step: each builds a diff workbook from two row lists with
 * DiffMaker and XlsUtil, sets up SettingData and ProcessItems, runs the updater through App.main
 * or DiffUpdater.doRun and reads back diff.tsv from the DiffUpdater/diffdata folder under the
 * system temp directory. They check how processing items convert the changed values, which rows
 * reach diff.tsv, the warning workbook and the external tool run after the update.
 */
package net.dallefen.diffupdater;

import static net.dallefen.diffupdater.DiffMakerTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.dallefen.auth.AuthenticationImpl;
import net.dallefen.diffupdater.ProcessItem.Replace;

class DiffUpdaterTest {

    /**
     * This folder lies outside the per-test TempDir, so it is shared by every test in the class.
     */
    private static final File DIFF_DATA = new File(System.getProperty("java.io.tmpdir"), "DiffUpdater/diffdata");

    @TempDir
    File dir;

    private File diffXlsx(List<Map<String, String>> oldList, List<Map<String, String>> newList) throws Exception {
        File diff = new File(dir, "diff.xlsx");
        // 品番 is the key column for every diff workbook built here.
        XlsUtil.toXls(DiffMaker.createChangedList(oldList, newList, new String[]{"品番"}), diff, true);
        return diff;
    }

    private static Map<String, Map<String, String>> diffData() throws Exception {
        Map<String, Map<String, String>> byKey = new HashMap<>();
        for (Map<String, String> map : TxtUtil.toList(new File(DIFF_DATA, "diff.tsv"))) {
            // Indexes rows by 品番; a later row with the same key replaces an earlier one.
            byKey.put(map.get("品番"), map);
        }
        return byKey;
    }

    /**
     * cond and condCon take the Japanese labels the settings use, such as と等しい for the condition
     * and なし or かつ for the connector.
     */
    private static ProcessItem.AddItem addItem(String itemName, String itemValue, String cond, String condCon, String preAdd, String sufAdd) {
        ProcessItem.AddItem add = new ProcessItem.AddItem();
        add.setItemName(itemName);
        add.setItemValue(itemValue);
        add.setCond(cond);
        add.setCondCon(condCon);
        add.setPreAdd(preAdd);
        add.setSufAdd(sufAdd);
        return add;
    }

    private static ProcessItem.RepItem repItem(String find, String replace, boolean regex) {
        ProcessItem.RepItem rep = new ProcessItem.RepItem();
        rep.setFind(find);
        rep.setReplace(replace);
        rep.setRegex(regex);
        return rep;
    }

    @ParameterizedTest
    @ValueSource(strings = {"doc", "page"})
    void theCommandLineRunConvertsTheChangedValuesAndWarnsOfKeysNotFound(String keyRange) throws Exception {
        // Installs the licence record under App's package before App.main is run.
        new AuthenticationImpl(App.class).install(Regist.APP_PREFIX);
        // A01's price changes from 1000 to full-width １２３４５, A02 is unchanged and A03 is added.
        File diff = diffXlsx(
                List.of(row("品番", "A01", "ページ番号", "3", "価格", "1000"), row("品番", "A02", "ページ番号", "4", "価格", "200")),
                List.of(row("品番", "A01", "ページ番号", "3", "価格", "１２３４５"), row("品番", "A02", "ページ番号", "4", "価格", "200"),
                        row("品番", "A03", "ページ番号", "5", "価格", "10")));
        ProcessItem item = new ProcessItem();
        item.setItemName("価格");
        // Full-width digits become half-width and commas are inserted, so １２３４５ is written as
        // 12,345.
        item.setNumberRep(Replace.半角に置換する);
        item.setNumComma(true);
        SettingData sd = new SettingData();
        sd.setFindKomaKeyName("品番");
        // Runs once with the document-wide key search and once with the per-page search.
        sd.setFindKomaKeyRange(keyRange);
        sd.setProcessItems(new ArrayList<>(List.of(item)));
        File xml = new File(dir, "設定.xml");
        SettingData.saveSettingData(sd, xml);

        // The arguments are the settings XML, the diff workbook and an InDesign path; doc.indd is
        // never created in dir.
        App.main(new String[]{xml.getPath(), diff.getPath(), new File(dir, "doc.indd").getPath()});

        Map<String, Map<String, String>> data = diffData();
        // Only the changed row A01 reaches diff.tsv; the added A03 does not.
        assertEquals(List.of("A01"), List.copyOf(data.keySet()));
        assertEquals("12,345", data.get("A01").get("価格"));
        // _CHANGED_ names the column whose value changed.
        assertEquals("価格", data.get("A01").get("_CHANGED_"));
        List<Map<String, String>> warnings = XlsUtil.toList(new File(dir, "差分反映_警告.xlsx"), 1);
        assertEquals(1, warnings.size());
        // With the page range the reason names A01's page number, 3; with the document range it
        // names the document.
        assertEquals(keyRange.equals("page") ? "ページ番号：3に、キー項目値：A01が見つかりません" : "ドキュメントに、キー項目値：A01が見つかりません",
                warnings.get(0).get("理由"));
    }

    @Test
    void processItemsConvertEachMatchingColumn() throws Exception {
        // A01 gets new values in every column except 区分, and A02 only gets a new 価格.
        File diff = diffXlsx(
                List.of(row("品番", "A01", "品名", "x", "説明", "x", "備考", "x", "価格", "x", "区分", "特価", "メモ", "x", "定価", "x"),
                        row("品番", "A02", "品名", "x", "説明", "x", "備考", "x", "価格", "x", "区分", "通常", "メモ", "x")),
                List.of(row("品番", "A01", "品名", "ｶﾞﾗｽ ＡＢ", "説明", "<ct:円>10cm 500円<ct:>", "備考", "<@品名>入り",
                        "価格", "１２３４５", "区分", "特価", "メモ", "ａｂ", "定価", "1250.5678"),
                        row("品番", "A02", "品名", "x", "説明", "x", "備考", "x", "価格", "1000", "区分", "通常", "メモ", "x")));
        ProcessItem name = new ProcessItem();
        name.setItemName("品名");
        // Half-width kana become full-width and full-width letters half-width, so ｶﾞﾗｽ ＡＢ becomes
        // ガラス AB.
        name.setKanaRep(Replace.全角に置換する);
        name.setLetterRep(Replace.半角に置換する);
        ProcessItem text = new ProcessItem();
        // The angle-bracket name selects both 説明 and 備考 for the same replacements.
        text.setItemName("<説明|備考>");
        // The first replacement is literal; the second is a regex whose $1 keeps the captured
        // digits, turning 10cm into 10センチ.
        text.setRepList(List.of(repItem("円", "YEN", false), repItem("(\\d+)cm", "$1センチ", true)));
        ProcessItem price = new ProcessItem();
        price.setItemName("価格");
        price.setNumberRep(Replace.半角に置換する);
        price.setNumComma(true);
        // the last connector is taken as なし whatever it says
        price.setAddList(List.of(addItem("区分", "特価", "と等しい", "かつ", "特価 ", "円")));
        ProcessItem listPrice = new ProcessItem();
        listPrice.setItemName("定価");
        // 1250.5678 becomes １，２５０.５６７８: commas go only into the integer part, and the decimal
        // point stays half-width.
        listPrice.setNumberRep(Replace.全角に置換する);
        listPrice.setNumComma(true);
        SettingData sd = new SettingData();
        sd.setFindKomaKeyName("品番");
        sd.setDiffXlsxPaths(List.of(diff.getPath()));
        sd.setProcessItems(List.of(name, text, price, listPrice));

        // An empty tool path is passed here; the last test shows a tool being run with the link
        // file path.
        new DiffUpdater(App.LATEST_INDESIGN_VERSION, "").doRun(sd);

        Map<String, Map<String, String>> data = diffData();
        Map<String, String> a01 = data.get("A01");
        assertEquals("ガラス AB", a01.get("品名"));
        // The 円 inside the <ct:円> tag is left alone while the 円 after 500 becomes YEN.
        assertEquals("<ct:円>10センチ 500YEN<ct:>", a01.get("説明"));
        // The <@品名> reference is filled with 品名's new value as it stands in the diff, before 品名's
        // own conversion.
        assertEquals("ｶﾞﾗｽ ＡＢ入り", a01.get("備考"));
        assertEquals("特価 12,345円", a01.get("価格"));
        // メモ has no processing item, so its full-width text is kept as it is.
        assertEquals("ａｂ", a01.get("メモ"));
        assertEquals("１，２５０.５６７８", a01.get("定価"));
        // A02 gets the comma but no added text because its 区分 is 通常.
        assertEquals("1,000", data.get("A02").get("価格"));
    }

    @Test
    @Timeout(30)
    void anEditedDiffWorkbookAndATextOverflowThatPrintsMuchRunThrough() throws Exception {
        File diff = diffXlsx(List.of(row("品番", "A01", "価格", "1", "備考", "x")), List.of(row("品番", "A01", "価格", "2", "備考", "x")));
        try (Workbook wb = new XSSFWorkbook(new FileInputStream(diff))) {
            // the user cleared 備考 in Excel, so its cell is gone
            Row row = wb.getSheetAt(0).getRow(1);
            row.removeCell(row.getCell(2));
            try (OutputStream out = new FileOutputStream(diff)) {
                wb.write(out);
            }
        }
        // A shell script stands in for the tool the updater runs after writing its data.
        File tool = new File(dir, "実行.sh");
        File done = new File(dir, "done.txt");
        // The script prints 1,000,000 zero bytes before writing its first argument to done.txt, so
        // the @Timeout fails the test if that much output stops the run.
        Files.writeString(tool.toPath(), "#!/bin/sh\nhead -c 1000000 /dev/zero\necho \"$1\" > '" + done + "'\n");
        tool.setExecutable(true);
        SettingData sd = new SettingData();
        sd.setFindKomaKeyName("品番");
        sd.setDiffXlsxPaths(List.of(diff.getPath()));
        // The link file path reaches the tool as its first argument, which the script writes to
        // done.txt.
        sd.setLinkFilePaths(List.of("link.json"));

        new DiffUpdater(App.LATEST_INDESIGN_VERSION, tool.getPath()).doRun(sd);

        assertEquals("link.json\n", Files.readString(done.toPath()));
        // The price change still reaches diff.tsv although the edited workbook has lost the 備考
        // cell.
        assertEquals("2", diffData().get("A01").get("価格"));
    }
}
