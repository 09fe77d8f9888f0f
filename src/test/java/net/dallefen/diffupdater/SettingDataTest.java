/*
 * Saves a SettingData with nested ProcessItem, RepItem and AddItem lists through saveSettingData,
 * loads it with createSettingData and checks that values, enum defaults and isInitValues come
 * back.
 */
package net.dallefen.diffupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingDataTest {

    @TempDir
    File dir;

    @Test
    void settingsWithProcessItemsSurviveTheFile() throws IOException {
        ProcessItem item = new ProcessItem();
        item.setItemName("価格");
        item.setNumberRep(ProcessItem.Replace.全角に置換する);
        item.setNumComma(true);
        ProcessItem.RepItem rep = new ProcessItem.RepItem();
        rep.setFind("\\d+");
        rep.setReplace("<$0>");
        rep.setRegex(true);
        item.setRepList(new ArrayList<>(List.of(rep)));
        ProcessItem.AddItem add = new ProcessItem.AddItem();
        add.setItemName("区分");
        add.setItemValue("特価");
        add.setCond("と等しい");
        add.setCondCon("なし");
        add.setPreAdd("★");
        add.setSufAdd("円");
        item.setAddList(new ArrayList<>(List.of(add)));
        SettingData sd = new SettingData();
        sd.setProcessItems(new ArrayList<>(List.of(item)));
        sd.setFindKomaKeyRange("page");
        sd.setActiveDoc(false);
        // the encoder writes lists that it can build again, as the window hands them
        sd.setInddFilePaths(new ArrayList<>(List.of("/a/b.indd")));
        // Setting non-default values makes the settings no longer initial.
        assertFalse(sd.isInitValues());

        File file = new File(dir, "設定.xml");
        SettingData.saveSettingData(sd, file);
        SettingData loaded = SettingData.createSettingData(file);

        assertEquals("page", loaded.getFindKomaKeyRange());
        assertFalse(loaded.isActiveDoc());
        // The path list set on the saved settings comes back equal after the round trip.
        assertEquals(List.of("/a/b.indd"), loaded.getInddFilePaths());
        ProcessItem li = loaded.getProcessItems().get(0);
        assertEquals("価格", li.getItemName());
        assertEquals(ProcessItem.Replace.全角に置換する, li.getNumberRep());
        // kanaRep was never set and comes back as its default, 置換しない.
        assertEquals(ProcessItem.Replace.置換しない, li.getKanaRep());
        assertTrue(li.isNumComma());
        assertEquals("<$0>", li.getRepList().get(0).getReplace());
        assertTrue(li.getRepList().get(0).isRegex());
        ProcessItem.AddItem la = li.getAddList().get(0);
        assertEquals(List.of("区分", "特価", "と等しい", "なし", "★", "円"),
                List.of(la.getItemName(), la.getItemValue(), la.getCond(), la.getCondCon(), la.getPreAdd(), la.getSufAdd()));

        // Overwriting the file with fresh settings loads back as initial values.
        SettingData.saveSettingData(new SettingData(), file);
        assertTrue(SettingData.createSettingData(file).isInitValues());
    }
}
