/*
 * Reads delimited text tables in which a quoted field may hold separators, doubled quotes and line
 * breaks. readLine pulls one logical record from a Reader with quotes and separators kept, split
 * cuts it into fields and strips the quoting, and createMap pairs fields with header names; a
 * TableReader instance chains these, taking the first record as the header and returning one map
 * per later record. The file extension picks the encoding and the separator: .csv is MS932 with
 * commas, .tsv is UTF-8 with tabs, and anything else is UnicodeLittle with tabs.
 */
package net.dallefen.diffupdater;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableReader implements Closeable {

    private final Reader in;
    private final char sep;
    /**
     * Header names, read by the first readData call and reused for every later record.
     */
    private List<String> heads;

    public TableReader(File file) throws IOException {
        in = createReader(file);
        if (file.getName().toLowerCase().endsWith(".csv")) {
            sep = ',';
        } else {
            sep = '\t';
        }
    }

    /**
     * Returns null once the reader is exhausted, and an empty file gives an empty header and null
     * straight away; a blank line yields a map whose values are all "", because split turns it
     * into one empty field.
     */
    public Map<String, String> readData() throws IOException {
        if (heads == null) {
            heads = readCols(in, sep);
        }
        String line = readLine(in, sep);
        if (line == null) {
            return null;
        }
        return createMap(heads, split(line, sep));
    }

    @Override
    public void close() throws IOException {
        synchronized (in) {
            if (in == null) {
                return;
            }
            in.close();
        }
    }

    public static List<String> readCols(Reader in, char separator) throws IOException {
        String line = readLine(in, separator);
        if (line == null) {
            return new ArrayList<>();
        }
        return split(line, separator);
    }

    public static String readLine(Reader in, char separator) throws IOException {
        StringBuilder sb = new StringBuilder();
        int dqCount = 0; // ダブルクォートの数（splitと同じく、ダブルクォートで始まる項目の中だけ数える）
        int start = 0; // 項目の開始位置
        // １行読み込む
        int chr = 0;
        while ((chr = in.read()) != -1) {
            // A CR or LF ends the record only when the quote count is even, so a line break inside
            // an open quoted field is kept as data. The mark/reset peek needs a Reader that
            // supports mark, such as the BufferedReader from createReader; an LF right after the
            // break is consumed so CRLF counts as one break.
            if ((chr == '\r' || chr == '\n') && (dqCount % 2) == 0) {
                // データ終り
                in.mark(1);
                int chrLF = in.read();
                if (chrLF != '\n') {
                    in.reset();
                }
                break;
            } else if (chr == separator && (dqCount % 2) == 0) {
                // 項目の区切り
                start = sb.length() + 1;
                dqCount = 0;
            } else if (chr == '"') {
                // ダブルクォートをカウント(セパレータの場合の""による""対の""の確認用)
                if (sb.length() == start) {
                    dqCount = 1;
                } else if (0 < dqCount) {
                    dqCount++;
                }
            }
            sb.append((char) chr);
        }
        // A last record with no trailing line break is still returned; null means nothing at all
        // was read, while a blank line gives "" instead.
        if (chr == -1) {
            if (0 < sb.length()) {
                return new String(sb);
            } else {
                return null;
            }
        }
        return new String(sb);
    }

    /**
     * Example: a,"b,c",d gives a, b,c and d: the quote opening the second field sets the count to
     * 1, the comma inside keeps it odd, the closing quote makes it 2, and the next comma ends the
     * field.
     */
    public static List<String> split(String line, char separator) {
        List<String> items = new ArrayList<>();
        String columnStr;
        int dqCount = 0;
        int start = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if ((ch == separator) && (dqCount % 2) == 0) {
                // セパレータが出てきて、直前に""による""対の""の終了から偶数(つまり""ではない)の場合
                // それまでのものを項目として追加
                if ((line.charAt(start) == '"') && (line.charAt(i - 1) == '"')) {
                    columnStr = line.substring(start + 1, i - 1);
                } else {
                    columnStr = line.substring(start, i);
                }
                if (-1 < columnStr.indexOf('"')) {
                    columnStr = columnStr.replace("\"\"", "\"");
                }
                items.add(columnStr);
                start = i + 1;
                dqCount = 0;
            } else if (ch == '"') {
                // ""をカウント
                if (i == start) {
                    // 項目の先頭にダブルクォートが出てきた場合
                    dqCount = 1;
                } else if (0 < dqCount) {
                    dqCount++;
                }
            }
        }
        // それまでのものを項目として追加
        columnStr = line.substring(start);
        // The last field, which has no separator after it, gets the same unquoting and collapsing.
        if (columnStr.startsWith("\"") && columnStr.endsWith("\"")) {
            columnStr = columnStr.substring(1, columnStr.length() - 1);
        }
        if (-1 < columnStr.indexOf('"')) {
            columnStr = columnStr.replace("\"\"", "\"");
        }
        items.add(columnStr);
        return items;
    }

    /**
     * Fields beyond the header count are dropped and missing ones become ""; with a repeated
     * header name the later value wins while the key keeps its first position in the
     * LinkedHashMap.
     */
    public static Map<String, String> createMap(List<String> header, List<String> cols) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < header.size(); i++) {
            String h = header.get(i);
            if (i < cols.size()) {
                map.put(h, cols.get(i));
            } else {
                map.put(h, "");
            }
        }
        return map;
    }

    // Reader作成
    public static Reader createCsvReader(File file) throws IOException {
        return createReader(file, "MS932");
    }

    public static Reader createTxtReader(File file) throws IOException {
        return createReader(file, "UnicodeLittle");
    }

    public static Reader createTsvReader(File file) throws IOException {
        return createReader(file, "UTF-8");
    }

    /**
     * The extension check is case-insensitive, so DATA.CSV is read as MS932 just like data.csv.
     */
    public static Reader createReader(File file) throws IOException {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".csv")) {
            return createCsvReader(file);
        } else if (name.endsWith(".tsv")) {
            return createTsvReader(file);
        } else {
            return createTxtReader(file);
        }
    }

    public static Reader createReader(File file, String enc) throws IOException {
        return new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(file), enc));

    }

    // 最初の行を読み込みリストに詰めて返す
    public static List<String> readFirstLine(File file) throws IOException {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".csv")) {
            return readFirstLine(file, "MS932", ',');
        } else if (name.endsWith(".tsv")) {
            return readFirstLine(file, "UTF-8", '\t');
        } else {
            return readFirstLine(file, "UnicodeLittle", '\t');
        }
    }

    /**
     * Reads only the first record, so a quoted header spanning lines is still read whole; an empty
     * file gives an empty list, and the reader is closed before returning.
     */
    public static List<String> readFirstLine(File file, String enc, char separator) throws IOException {
        try (Reader br = createReader(file, enc)) {
            String line = readLine(br, separator);
            if (line == null) {
                return new ArrayList<>();
            }
            return split(line, separator);
        }
    }

    /**
     * Demo that prints each record of a sample file as a header-keyed map.
     */
    public static void main(String[] args) throws IOException {
        try (TableReader tr = new TableReader(new File("/users/user/desktop/aaa.txt"))) {
            Map<String, String> map;
            while ((map = tr.readData()) != null) {
                System.out.println(map);
            }
        }
    }

}
