/*
 * Tests DiffMaker's comparison of an old and a new row list by key columns: which rows come out as
 * ADD, DEL or CHG and in what order, how changed columns are named in _CHG_TYPE_, and the
 * duplicate-key and empty-key helpers. The row helper is also imported by the other test classes.
 */
package net.dallefen.diffupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DiffMakerTest {

    /**
     * Builds an insertion-ordered row from alternating name and value arguments; an odd count
     * throws on keyValues[i + 1].
     */
    static Map<String, String> row(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static List<String> types(List<Map<String, String>> list) {
        List<String> result = new ArrayList<>();
        for (Map<String, String> map : list) {
            // Reduces each diff row to "ID:change type", for example "B:DEL".
            result.add(map.get("ID") + ":" + map.get("_CHG_TYPE_"));
        }
        return result;
    }

    @Test
    void removedRowsStandBeforeTheNextKeptRowAndAtTheEnd() {
        List<Map<String, String>> list1 = List.of(row("ID", "A", "V", "1"), row("ID", "B", "V", "2"),
                row("ID", "C", "V", "3"), row("ID", "D", "V", "4"), row("ID", "E", "V", "5"));
        List<Map<String, String>> list2 = List.of(row("ID", "D", "V", "4"), row("ID", "N", "V", "9"), row("ID", "A", "V", "1"));
        List<Map<String, String>> diff = DiffMaker.createChangedList(list1, list2, new String[]{"ID"});
        // Unchanged A and D are left out; removed B and C come before D, their next kept row from
        // the old list, N is added after D, and E, with no kept row after it, goes last.
        assertEquals(List.of("B:DEL", "C:DEL", "N:ADD", "E:DEL"), types(diff));
        // A removed row carries its old values.
        assertEquals("2", diff.get(0).get("V"));
    }

    @Test
    void changedRowsNameTheirChangedItemsButNotTheSheetName() {
        List<Map<String, String>> list1 = List.of(row("シート名", "S1", "ID", "A", "X", "1", "Y", "1", "Z", "1"),
                row("シート名", "S1", "ID", "B", "X", "1"));
        List<Map<String, String>> list2 = List.of(row("シート名", "S2", "ID", "A", "X", "2", "Y", "1", "Z", "3"),
                row("シート名", "S2", "ID", "B", "X", "1", "W", "new column"));
        List<Map<String, String>> diff = DiffMaker.createChangedList(list1, list2, new String[]{"ID"});
        // A's X changed 1→2 and Z 1→3 while Y stayed, so only X and Z are listed; the differing
        // シート名 is not, and B's new column W alone does not make B a change.
        assertEquals(List.of("A:CHG;X;Z"), types(diff));
        // A changed row carries its new values.
        assertEquals("2", diff.get(0).get("X"));
    }

    @Test
    void severalKeyNamesMakeOneKey() {
        List<Map<String, String>> list1 = List.of(row("K1", "A", "K2", "1", "V", "x"));
        List<Map<String, String>> list2 = List.of(row("K1", "A", "K2", "1", "V", "y"), row("K1", "A", "K2", "2", "V", "x"));
        List<Map<String, String>> diff = DiffMaker.createChangedList(list1, list2, new String[]{"K1", "K2"});
        // K1 and K2 together form the key: (A,1) exists on both sides with V changed, while (A,2)
        // is new.
        assertEquals("CHG;V", diff.get(0).get("_CHG_TYPE_"));
        assertEquals("ADD", diff.get(1).get("_CHG_TYPE_"));
    }

    @Test
    void duplicatesAreTheRepeatsAndEmptyKeysAreDropped() {
        List<Map<String, String>> list = List.of(row("ID", "A"), row("ID", ""), row("ID", "A"), row("ID", "B"), row("ID", "A"), row("V", "no ID"));
        // Each repeat after the first occurrence gives one row under a "重複-" prefixed name: A
        // appears three times, giving two rows, and the empty ID is not reported.
        assertEquals(List.of(row("重複-ID", "A"), row("重複-ID", "A")), DiffMaker.checkDuplicate(list, new String[]{"ID"}));
        // Both the row with an empty ID and the row with no ID column are dropped, leaving 4 of 6.
        assertEquals(4, DiffMaker.removeNullKey(list, new String[]{"ID"}).size());
    }
}
