/*
 * Reads a tab- or comma-separated text file through TableReader into a list of header-keyed row
 * maps, one map per data row, in file order.
 */
package net.dallefen.diffupdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 区切りテキストファイルを読み込むユーティリティ
 */
public class TxtUtil {

    /**
     * 1行目をヘッダとして、各行をヘッダ名をキーとするMapにしたリストを、ファイルの順に返します。
     * @param txtFile tsv/txt（タブ区切り）またはcsvファイル
     * @return 行データのリスト
     * @throws IOException
     */
    public static List<Map<String, String>> toList(File txtFile) throws IOException {
        List<Map<String, String>> list = new ArrayList<>();
        try (TableReader tr = new TableReader(txtFile)) {
            Map<String, String> map;
            // The loop ends when readData returns null, and try-with-resources closes the reader
            // even when a read throws.
            while ((map = tr.readData()) != null) {
                list.add(map);
            }
        }
        return list;
    }
}
