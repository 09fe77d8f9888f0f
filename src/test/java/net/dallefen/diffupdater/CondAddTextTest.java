/*
 * Unit tests for CondAddText that pin down how chained conditions combine and how an empty or
 * absent item name is evaluated against a row map.
 */
package net.dallefen.diffupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CondAddTextTest {

    /**
     * Every check runs against this row: 色=赤, サイズ=L, with no 重さ entry.
     */
    private static final Map<String, String> DATA = Map.of("色", "赤", "サイズ", "L");

    @Test
    void andIsTakenBeforeOr() {
        // 色=赤 または サイズ=S かつ サイズ=M: true | (false & false)
        CondAddText cd = new CondAddText();
        // The operation given with a condition joins it to the next condition, and END closes the
        // chain.
        cd.addCond("色", "赤", CondAddText.Cond.EQUAL, CondAddText.Operation.OR);
        cd.addCond("サイズ", "S", CondAddText.Cond.EQUAL, CondAddText.Operation.AND);
        cd.addCond("サイズ", "M", CondAddText.Cond.EQUAL, CondAddText.Operation.END);
        assertTrue(cd.isMatch("", DATA));

        // 色=青 かつ サイズ=L または サイズ=S: (false & true) | false
        cd = new CondAddText();
        cd.addCond("色", "青", CondAddText.Cond.EQUAL, CondAddText.Operation.AND);
        cd.addCond("サイズ", "L", CondAddText.Cond.EQUAL, CondAddText.Operation.OR);
        cd.addCond("サイズ", "S", CondAddText.Cond.EQUAL, CondAddText.Operation.END);
        assertFalse(cd.isMatch("", DATA));
    }

    @Test
    void anEmptyItemNameTestsTheTargetAndAMissingItemIsEmpty() {
        // An empty item name tests the regex on the target passed to getAddText: "123" matches, so
        // "[" is returned as the start text; "12a" does not, so the end text comes back empty.
        CondAddText cd = new CondAddText("", "^\\d+$", CondAddText.Cond.REGEX, new AddTexts("[", "]"));
        assertEquals("[", cd.getAddText("123", DATA).getStartAddText());
        assertEquals("", cd.getAddText("12a", DATA).getEndAddText());
        // 重さ is absent from DATA and is read as empty, which does not contain kg, so NOT_CONTAINS
        // matches.
        assertTrue(new CondAddText("重さ", "kg", CondAddText.Cond.NOT_CONTAINS, null).isMatch("", DATA));
        // A CondAddText with no conditions does not match.
        assertFalse(new CondAddText().isMatch("", DATA));
    }
}
