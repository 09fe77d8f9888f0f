/*
 * Splits tagged text into alternating runs of plain text and whole <...> tags, as an Iterator over
 * the string. next() resumes from startIndex, counts nested unescaped angle brackets so an inner
 * tag stays inside its outer one, and treats a bracket right after a backslash as text. The static
 * isTag and isSpecialChar can then classify each token.
 */
package net.dallefen.diffupdater;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class TagTextTokenizer implements Iterator<String> {

    private final String target;
    private int startIndex;

    public TagTextTokenizer(String target) {
        this.target = target;
    }

    @Override
    public boolean hasNext() {
        return startIndex < target.length();
    }

    /**
     * Example: "てす<cColor:x>あ" gives "てす", then "<cColor:x>", then "あ". Text ends just before an
     * unescaped '<' at depth 0, and a tag ends at the '>' that brings the depth back to 0, so
     * "<a<b>c>" is one token; an unclosed tag runs to the end of the string.
     */
    @Override
    public String next() {
        // タグ抽出
        int startCount = 0;
        char preChr = 0;
        int index = startIndex;
        for (int i = index; i < target.length(); i++) {
            char chr = target.charAt(i);
            if ((chr == '<') && (preChr != '\\')) {
                if ((index < i) && (startCount == 0)) {
                    startIndex = i;
                    return target.substring(index, i);
                }
                // 入れ子の数を数える
                startCount++;
            } else if ((chr == '>') && (preChr != '\\')) {
                if (0 < startCount) {
                    if (--startCount == 0) {
                        startIndex = i + 1;
                        return target.substring(index, i + 1);
                    }
                }
            }
            preChr = chr;
        }
        startIndex = target.length();
        if (index == 0) {
            return target;
        } else if (index < target.length()) {
            return target.substring(index);
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    // タグかどうかを返す
    public static boolean isTag(String txt) {
        int len = txt.length();
        // Longer than four characters, bracketed and containing a colon: "<ab:>" passes, while
        // "<a:>" is too short and "<00A9>" lacks a colon.
        return (4 < len) && (txt.charAt(0) == '<') && (txt.charAt(len - 1) == '>') && txt.contains(":");
    }

    // 特殊文字かどうか
    public static boolean isSpecialChar(String txt) {
        int len = txt.length();
        // True for 4 to 6 hex digits inside brackets, e.g. "<00A9>"; the string must be non-empty
        // because charAt(0) is evaluated before the regex.
        return (txt.charAt(0) == '<') && (txt.charAt(len - 1) == '>') && txt.matches("^<[\\dA-Fa-f]{4,6}>$");
    }

    /**
     * Demo printing each token of a sample string that mixes text and tags.
     */
    public static void main(String[] args) {
        String s = "てす<cColor:グラデ><cGradientAngle:45.000000><cGradientLength:125.485492><cGradientCenter:17.571186511594043,71.15322293722484>とあああああああああ";
        TagTextTokenizer tt = new TagTextTokenizer(s);
        while (tt.hasNext()) {
            System.out.println(tt.next());
        }
    }
}
