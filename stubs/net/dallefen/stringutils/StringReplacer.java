/*
 * Replacement for the maker's string library (net.dallefen.stringutils), which no registry serves.
 * Katakana widths are handed on to java.text.Normalizer and ICU4J's Fullwidth-Halfwidth transliterator.
 */
package net.dallefen.stringutils;

import java.text.Normalizer;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.icu.text.Transliterator;

public class StringReplacer {

    private static final int WIDE_OFFSET = 0xFEE0;
    private static final Pattern NARROW_KANA = Pattern.compile("[\\uFF66-\\uFF9F]+");
    private static final Transliterator KANA_NARROW = Transliterator.getInstance("[\\u309B\\u309C\\u30A1-\\u30FA\\u30FC]; Fullwidth-Halfwidth");
    private static final Pattern NUMBER = Pattern.compile("(?<![\\d.０-９．])(\\d{4,}|[０-９]{4,})");

    /**
     * Replaces each match with the map's value for the matched text.
     */
    public static String replace(Pattern pattern, Map<String, String> map, String target) {
        return replace(pattern, result -> map.get(result.group()), target);
    }

    /**
     * Replaces each match with what the replacer returns, taken literally.
     */
    public static String replace(Pattern pattern, MatchReplacer replacer, String target) {
        Matcher matcher = pattern.matcher(target);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacer.replace(matcher)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static String replaceNumberNarrow(String target) {
        return shift(target, '０', '９', -WIDE_OFFSET);
    }

    public static String replaceNumberWide(String target) {
        return shift(target, '0', '9', WIDE_OFFSET);
    }

    public static String replaceLetterNarrow(String target) {
        return shift(shift(target, 'Ａ', 'Ｚ', -WIDE_OFFSET), 'ａ', 'ｚ', -WIDE_OFFSET);
    }

    public static String replaceLetterWide(String target) {
        return shift(shift(target, 'A', 'Z', WIDE_OFFSET), 'a', 'z', WIDE_OFFSET);
    }

    public static String replaceSymbolNarrow(String target) {
        return shiftSymbols(target, -WIDE_OFFSET);
    }

    public static String replaceSymbolWide(String target) {
        return shiftSymbols(target, WIDE_OFFSET);
    }

    /**
     * Full-width katakana to half-width, voiced marks included: ガ becomes ｶﾞ.
     */
    public static String replaceKanaNarrow(String target) {
        return KANA_NARROW.transliterate(target);
    }

    /**
     * Half-width katakana to full-width, voiced marks included: ｶﾞ becomes ガ.
     */
    public static String replaceKanaWide(String target) {
        return replace(NARROW_KANA, result -> Normalizer.normalize(result.group(), Normalizer.Form.NFKC), target);
    }

    /**
     * Groups each run of ASCII or full-width digits by three, with a comma of the same width;
     * the digits after a decimal point (. or ．) stay as they are.
     */
    public static String insertNumberComma(String target) {
        return replace(NUMBER, result -> result.group().replaceAll("(.)(?=(.{3})+$)",
                result.group().charAt(0) <= '9' ? "$1," : "$1，"), target);
    }

    private static String shift(String target, char first, char last, int offset) {
        StringBuilder sb = new StringBuilder(target);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (first <= c && c <= last) {
                sb.setCharAt(i, (char) (c + offset));
            }
        }
        return sb.toString();
    }

    /**
     * The ASCII symbols ! to / , : to @ , [ to ` and { to ~ and their full-width forms lie at the
     * same distance.
     */
    private static String shiftSymbols(String target, int offset) {
        int base = offset < 0 ? -offset : 0;
        String result = shift(target, (char) ('!' + base), (char) ('/' + base), offset);
        result = shift(result, (char) (':' + base), (char) ('@' + base), offset);
        result = shift(result, (char) ('[' + base), (char) ('`' + base), offset);
        return shift(result, (char) ('{' + base), (char) ('~' + base), offset);
    }
}
