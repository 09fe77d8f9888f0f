/*
 * Matches a configured item name against column names and rewrites a field's text in a fixed
 * order. The constructor compiles the name into namePattern for isNameMatch. The setters,
 * addReplace and addCondAddText collect settings that convertText applies in this order:
 * replacement table, width conversion and comma insertion, conditional prefix or suffix, then
 * <@name> references from dataMap. When text contains "<", the first two stages split it with
 * TagTextTokenizer and rewrite only plain text ranges.
 */
package net.dallefen.diffupdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import net.dallefen.stringutils.MatchReplacer;
import net.dallefen.stringutils.StringReplacer;

/**
 * ItemService クラスは項目名の照合やフィールド内のテキスト編集処理を実行します。
 */
public class ItemService {

    /**
     * NONE leaves a character class untouched, NARROW converts it to half-width and WIDE to
     * full-width, as chosen in replaceText.
     */
    public enum ConvertNW {
        NONE, NARROW, WIDE
    }
    /**
     * Built without a name pattern, so isNameMatch must not be called on it; every conversion
     * setting is at its default.
     */
    public static final ItemService DEFAULT = new ItemService();
    /**
     * metaPattern and metaMap cover the same 15 regex metacharacters; each match is swapped for
     * its backslash-escaped form from the map.
     */
    private static final Pattern metaPattern = Pattern.compile("(\\.|\\^|\\$|\\[|\\]|\\*|\\+|\\-|\\?|\\||\\(|\\)|\\{|\\}|\\\\)");
    private static final Map<String, String> metaMap = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put(".", "\\.");
            put("^", "\\^");
            put("$", "\\$");
            put("[", "\\[");
            put("]", "\\]");
            put("*", "\\*");
            put("+", "\\+");
            put("-", "\\-");
            put("?", "\\?");
            put("|", "\\|");
            put("(", "\\(");
            put(")", "\\)");
            put("{", "\\{");
            put("}", "\\}");
            put("\\", "\\\\");
        }
    });
    private Pattern namePattern; // 項目名列名称のRegex
    private final ArrayList<RepParam> repList = new ArrayList<>(); // 文字置換リスト
    private ConvertNW digit = ConvertNW.NONE;
    private ConvertNW kana = ConvertNW.NONE;
    private ConvertNW alphabet = ConvertNW.NONE;
    private ConvertNW symbol = ConvertNW.NONE;
    private boolean commaInsert;
    private final List<CondAddText> condAddList = new ArrayList<>();
    private boolean emptyImageRemove; //空画像削除

    /**
     * プライベートコンストラクタ
     */
    private ItemService() {
    }

    /**
     * コンストラクタ
     *
     * @param name 項目名
     */
    public ItemService(String name) {
        // A name wrapped in angle brackets is used as a raw regex, so "<価格\d+>" compiles "価格\d+".
        // Otherwise brackets become parentheses before escaping and then match literal
        // parentheses: "数量[個]" becomes "数量\(個\)" and matches "数量(個)". An empty name takes the
        // escape path and matches only an empty column name.
        int len = name.length();
        String s;
        if (0 < len && name.charAt(0) == '<' && name.charAt(len - 1) == '>') { // Regex式の場合
            s = name.substring(1, len - 1);
        } else {
            name = name.replace("[", "(").replace("]", ")"); // 文字セットの[]を()に変更
            s = StringReplacer.replace(metaPattern, metaMap, name); // 正規表現の記号をエスケープ
            // Escaping turned * into \* and | into \|; these two lines undo that, so "価格*|単価" ends
            // as "価格.*|単価" and matches both "価格(税込)" and "単価".
            s = s.replace("\\*", ".*"); // ワイルドカード
            s = s.replace("\\|", "|"); // OR
        }
        namePattern = Pattern.compile(s);
    }

    public boolean isNameMatch(String sname) {
        // matches() needs the whole name to fit, so "価格" does not match "価格税込" unless the pattern
        // has a wildcard.
        return namePattern.matcher(sname).matches();
    }

    public ConvertNW getDigit() {
        return digit;
    }

    public void setDigit(ConvertNW digit) {
        this.digit = digit;
    }

    public ConvertNW getKana() {
        return kana;
    }

    public void setKana(ConvertNW kana) {
        this.kana = kana;
    }

    public ConvertNW getAlphabet() {
        return alphabet;
    }

    public void setAlphabet(ConvertNW alphabet) {
        this.alphabet = alphabet;
    }

    public ConvertNW getSymbol() {
        return symbol;
    }

    public void setSymbol(ConvertNW symbol) {
        this.symbol = symbol;
    }

    public void addReplace(String oldStr, String newStr, boolean regex) {
        repList.add(new RepParam(oldStr, newStr, regex));
    }

    public String convertText(String target, Map<String, String> dataMap) {
        if (target == null) {
            target = "";
        }
        // An empty field with no replacement rules returns at once. With rules it continues,
        // because a rule with an empty search string can fill an empty field.
        if (target.equals("") && repList.isEmpty()) {
            return "";
        }

        String result = target;

        //文字列置換
        if (!repList.isEmpty()) {
            // Replacement runs token by token, so tags and special characters found by
            // TagTextTokenizer pass through unchanged and only text ranges reach replaceRepTable.
            if (result.contains("<")) {
                // タグ・特殊文字を除いて置換
                StringBuilder sb = new StringBuilder();
                TagTextTokenizer tt = new TagTextTokenizer(result);
                while (tt.hasNext()) {
                    String txRange = tt.next();
                    if (!TagTextTokenizer.isTag(txRange) && !TagTextTokenizer.isSpecialChar(txRange)) {
                        txRange = replaceRepTable(txRange);
                    }
                    sb.append(txRange);
                }
                result = new String(sb);
            } else { // InDesignタグがないときはそのまま置換
                result = replaceRepTable(result);
            }
        }

        //テキスト替え
        if (result.contains("<")) {
            // タグ・特殊文字を除いて置換
            StringBuilder sb = new StringBuilder();
            // The tag check is repeated on result rather than target because replacements can add
            // tags: in main, "各1" becomes "<分割禁止:1>各1<分割禁止:0>", and the width conversion must skip
            // those tags.
            TagTextTokenizer tt = new TagTextTokenizer(result);
            while (tt.hasNext()) {
                String txRange = tt.next();
                if (!TagTextTokenizer.isTag(txRange) && !TagTextTokenizer.isSpecialChar(txRange)) {
                    txRange = replaceText(txRange);
                }
                sb.append(txRange);
            }
            result = new String(sb);
        } else { // InDesignタグがないときはそのまま置換
            result = replaceText(result);
        }

        // Conditions see the original target, not the converted text, and are skipped for an empty
        // field. Only the first condition giving a non-empty prefix or suffix is applied, and the
        // added text is not width-converted.
        if (!target.equals("")) {
            // 条件付きテキスト追加
            for (int i = 0; i < condAddList.size(); i++) {
                CondAddText cond = condAddList.get(i);
                AddTexts addTexts = cond.getAddText(target, dataMap);
                String startAdd = addTexts.getStartAddText();
                String endAdd = addTexts.getEndAddText();
                if (!startAdd.equals("") || !endAdd.equals("")) {
                    result = startAdd + result + endAdd;
                    break;
                }
            }
        }

        // 項目参照の置き換え
        result = replaceRefItem(result, dataMap);

        return result;
    }

    public boolean isCommaInsert() {
        return commaInsert;
    }

    public void setCommaInsert(boolean commaInsert) {
        this.commaInsert = commaInsert;
    }

    public void addCondAddText(CondAddText condAdd) {
        condAddList.add(condAdd);
    }

    /**
     * <@項目名>を置き換えます
     *
     * @param target
     * @param dataMap
     * @return
     */
    private String replaceRefItem(String target, Map<String, String> dataMap) {
        // Runs last in convertText, so referenced values skip replacement and width conversion,
        // while references inside added prefixes or suffixes are still filled. "<@価格>円" with
        // {価格=1200} gives "1200円", and a missing key gives "". A match containing a colon is kept
        // as is, and the lazy .+? stops at the first ">".
        if (target.contains("<@")) {
            Pattern patt = Pattern.compile("<@.+?>");
            MatchReplacer mr = new MatchReplacer() {
                public String replace(MatchResult result) {
                    String matchStr = result.group();
                    if (matchStr.contains(":")) {
                        return matchStr;
                    }
                    String itemName = matchStr.substring(2, matchStr.length() - 1);
                    String data = dataMap.get(itemName);
                    if (data == null) {
                        return "";
                    } else {
                        return data;
                    }
                }
            };
            return StringReplacer.replace(patt, mr, target);
        }
        return target;
    }

    private String replaceRepTable(String result) {
        // Rules run in the order they were added, each on the previous output. An empty search
        // string acts as a default and replaces only text that is empty at that point. Regex rules
        // use replaceAll, so newStr may use $0 or group references; plain rules use literal
        // replace.
        for (int i = 0; i < repList.size(); i++) {
            RepParam repParam = repList.get(i);
            if (repParam.oldStr.equals("")) {
                if (result.equals("")) {
                    result = repParam.newStr;
                }
            } else { // 検索文字列設定あり
                if (repParam.regex) { // 正規表現
                    result = result.replaceAll(repParam.oldStr, repParam.newStr);
                } else {
                    result = result.replace(repParam.oldStr, repParam.newStr);
                }
            }
        }
        return result;
    }

    private String replaceText(String result) {
        //半角化全角化
        if (getDigit() == ConvertNW.NARROW) { //半角化
            result = StringReplacer.replaceNumberNarrow(result);
        } else if (getDigit() == ConvertNW.WIDE) { // 全角化
            result = StringReplacer.replaceNumberWide(result);
        }
        if (getKana() == ConvertNW.NARROW) {
            result = StringReplacer.replaceKanaNarrow(result);
        } else if (getKana() == ConvertNW.WIDE) {
            result = StringReplacer.replaceKanaWide(result);
        }
        if (getAlphabet() == ConvertNW.NARROW) {
            result = StringReplacer.replaceLetterNarrow(result);
        } else if (getAlphabet() == ConvertNW.WIDE) {
            result = StringReplacer.replaceLetterWide(result);
        }
        if (getSymbol() == ConvertNW.NARROW) {
            result = StringReplacer.replaceSymbolNarrow(result);
        } else if (getSymbol() == ConvertNW.WIDE) {
            result = StringReplacer.replaceSymbolWide(result);
        }
        //3桁位取り
        if (isCommaInsert()) {
            result = StringReplacer.insertNumberComma(result);
        }
        return result;
    }

    public boolean isEmptyImageRemove() {
        return emptyImageRemove;
    }

    public void setEmptyImageRemove(boolean emptyImageRemove) {
        this.emptyImageRemove = emptyImageRemove;
    }

    private class RepParam {

        String oldStr;
        String newStr;
        boolean regex;

        public RepParam(String oldStr, String newStr, boolean regex) {
            this.oldStr = oldStr;
            this.newStr = newStr;
            this.regex = regex;
        }
    }

    /**
     * Demo: the full-width "＜" is not a tag, so the first pass rewrites the whole string directly.
     * The regex rule then wraps "各1" in tags, and the conversion pass splits the text and skips
     * them.
     */
    public static void main(String... args) {
        ItemService itemSv = new ItemService("旅程");
        itemSv.setDigit(ConvertNW.NARROW);
        itemSv.setKana(ConvertNW.WIDE);
        itemSv.setAlphabet(ConvertNW.NARROW);
        itemSv.setSymbol(ConvertNW.WIDE);
        itemSv.addReplace("ｍｍ", "mm", false);
        itemSv.addReplace("＜", "〈", false);
        itemSv.addReplace("＞", "〉", false);
        itemSv.addReplace("各\\d", "<分割禁止:1>$0<分割禁止:0>", true);
        String target = "Q綿100％＜オーガニックコットン使用＞ Fバスタオル・フェイスタオル×各1、ウォッシュタオル×2 Sバスタオル／600×1200㎜、フェイスタオル／340×800㎜、ウォッシュタオル／340×360㎜ B280×360×60㎜ W798g";
        Map<String, String> dataMap = new HashMap<>();
        String result = itemSv.convertText(target, dataMap);
        System.out.println(result);
    }
}
