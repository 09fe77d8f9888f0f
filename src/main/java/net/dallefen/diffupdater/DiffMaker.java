/*
 * Compares two lists of rows, each a map from column name to cell value, where rows are matched by
 * a key made from chosen columns. removed finds keys present only in the old list, and changed
 * finds keys that are new or whose values differ in the new list. createChangedList merges both
 * into one list in new-list order. Each output row is tagged in _CHG_TYPE_ as ADD, CHG with the
 * changed column names, or DEL, and each deleted row is placed just before the next surviving row
 * that followed it in the old list. checkDuplicate and removeNullKey are helpers for checking the
 * key columns.
 */
package net.dallefen.diffupdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiffMaker {

	/**
	 * リストの各要素について、指定キーの値から作ったキー値のセットを返す
	 * @param list
	 * @param keys
	 * @return
	 */
    private static Set<String>  getValueSetByKey(List<Map<String,String>> list, String[] keys) {
        // The LinkedHashSet keeps first-seen row order and collapses duplicate keys, so removed
        // returns keys in list1 order.
        Set<String> set = new LinkedHashSet<>();
		for (var map : list) {
            set.add(makeKeyValue(map, keys));
        }
        return set;
    }
	
	/**
	 * map1とmap2を比べて、値が変化した
	 * キーの名前の一覧を返す
	 * @param map1
	 * @param map2
	 * @return
	 */
    private static Set<String> changedValueKeyNameSet(Map<String,String> map1, Map<String,String> map2) {
		Set<String> set = new LinkedHashSet<>();
		// Only columns present in map2 are compared, and the シート名 column is never reported as
		// changed.
		for (String key : map2.keySet()) {
			if (key.equals("シート名")) {
				continue;
			}
			String val2 = map2.get(key);
			String val1 = map1.get(key);
			// map1にキーが存在しない場合はスルー
			if (val1 != null && !val2.equals(val1)) {
				set.add(key);
			}
		}
		return set;
    }
	
	/**
	 * 指定のキーで重複データを返す
	 * @param list
	 * @param keyNames
	 * @return
	 */
    public static List<Map<String,String>> checkDuplicate(List<Map<String,String>> list, String[] keyNames) {
		List<Map<String,String>> dList = new ArrayList<>();
		Set<String> chkSet = new HashSet<>();
		
		for (int i = 0; i < list.size(); i++) {
			var map = list.get(i);
			String keyValue = makeKeyValue(map, keyNames);
			
			// add returns false from the second occurrence on, so a key appearing three times
			// yields two error rows, each keyed like "重複-JAN".
			if (!chkSet.add(keyValue)) {
				Map<String,String> errMap = new LinkedHashMap<>();
				errMap.put("重複-" + String.join(",", keyNames), keyValue);
				dList.add(errMap);				
			}
		}
        return dList;
    }
	
	/**
	 * Several key values are joined with a tab between them, so the values ("AB","C") and
	 * ("A","BC") stay apart, and all empty values give "". A missing value is appended as "null".
	 * With a single key name, a missing value returns null itself.
	 */
	private static String makeKeyValue(Map<String,String> map, String[] keyNames) {
		if (keyNames.length==1) {
			return map.get(keyNames[0]);
		}
		StringBuilder sb = new StringBuilder();
		for (String keyName : keyNames) {
			sb.append('\t').append(map.get(keyName));
		}
		// For example, values ("A","") build "\tA\t" and return "A\t", keeping the trailing tab,
		// while ("","") reduce to "" and return "".
		return sb.toString().replace("\t", "").isEmpty() ? "" : sb.substring(1);
	}

	/**
	 * 指定キーの値が空のデータを削除して返す
	 * @param list
	 * @param keyNames
	 * @return
	 */
    public static List<Map<String,String>> removeNullKey(List<Map<String,String>> list, String[] keyNames) {
		List<Map<String,String>> nlist = new ArrayList<>();
		for (var map : list) {
			String keyValue = makeKeyValue(map, keyNames);
			// With a single key name, a row without that key has the key value null.
			if (keyValue != null && !keyValue.equals("")) {
				nlist.add(map);
			}
		}
        return nlist;
    }
	
	/**
	 * listを指定キー名の値でキーマップ化して返す
	 * @param list
	 * @param keyNames
	 * @return
	 */
    public static Map<String,Map<String,String>> convertKeyMapList(List<Map<String,String>> list, String[] keyNames) {
		Map<String,Map<String,String>> newMap = new LinkedHashMap<>();
		for (var map : list) {
			String key = makeKeyValue(map, keyNames);
			// When several rows share a key, each later row overwrites the earlier one, so the
			// last row wins.
			newMap.put(key, map);
		}
        return newMap;
    }
	
	/**
	 * 指定のkeyで比較して、list1にだけあるキー値のsetを返す
	 * @param list1
	 * @param list2
	 * @param keyNames
	 * @return
	 */
    public static Set<String> removed(List<Map<String,String>> list1, List<Map<String,String>> list2, String[] keyNames) {
		
		Set<String> keys1 = getValueSetByKey(list1, keyNames);
		Set<String> keys2 = getValueSetByKey(list2, keyNames);
		// What remains is the set of keys that exist only in list1.
		keys1.removeAll(keys2);
		
		// キーのみ返す
        return keys1;
    }
	
	/**
	 * 指定のkeyで比較して、list2で追加または内容が変化したキー値を返す。
	 * list1にないキーは空のセット、変化したキーは変化した項目名のセットになる
	 * @param list1 元のリスト
	 * @param list2 更新用のリスト
	 * @param keyNames キーとなる項目の名前
	 * @return 連想配列 Key=キー値、Value=変化した項目名のセット
	 */
    public static Map<String, Set<String>> changed(final List<Map<String,String>> list1, final List<Map<String,String>> list2, final String[] keyNames) {
		
		// 差分用
		Map<String, Set<String>> diffMap = new LinkedHashMap<>();
		
		// list1をキー値でマップ化
		Map<String,Map<String,String>> keyMapList1 = convertKeyMapList(list1, keyNames);
		
		// ループ
		for (Map<String, String> map2 : list2) {
			
			String key = makeKeyValue(map2, keyNames);
			// With duplicate keys in list1, the comparison is made against the last such row.
			Map<String, String> map1 = keyMapList1.get(key);
			
			if (map1 == null) {
				// An empty set marks an added row; createChangedList turns this emptiness into
				// ADD.
				diffMap.put(key, new LinkedHashSet<>());
				continue;
			} 
			
			Set<String> chgNameSet = changedValueKeyNameSet(map1, map2);
			// Rows with identical values are left out of the result entirely.
			if (!chgNameSet.isEmpty()) {
				// 変更がある
				diffMap.put(key, chgNameSet);
			}
		}
		return diffMap;
    }

	
	
	/**
	 * 差分データを返す。
	 * 追加項目 _CHG_TYPE_ DEL,ADD,CHG;項目名1;項目名2,...
	 * @param list1 リスト1
	 * @param list2 リスト2
	 * @param keyNames  リスト間の比較キー
	 * @return 
	 */
    public static List<Map<String,String>> createChangedList(List<Map<String,String>> list1, List<Map<String,String>> list2, String[] keyNames) {
		
		// 削除項目を抽出
		Set<String> removedKeys = removed(list1, list2, keyNames);
		// 削除キーを、list1でその後に続く削除されないキーごとにまとめるマップ
		Map<String,List<String>> insMap = new HashMap<>();
		
		// Each removed row is anchored to the first non-removed row after it in list1. For
		// example, with list1 keys A,B,C,D and list2 keys A,D,E, both B and C anchor to D, so the
		// output is DEL B, DEL C, then D if changed, then ADD E.
		for (int i = 0; i < list1.size(); i++) {
			var map = list1.get(i);
			String key = makeKeyValue(map, keyNames);
			
			if (removedKeys.contains(key)) {
				boolean flg = false;
				for (int j = i + 1; j < list1.size(); j++) {
					var map2 = list1.get(j);
					String insChkKey = makeKeyValue(map2, keyNames);
					if (removedKeys.contains(insChkKey)) {
						// 削除されたキーは飛ばす
					} else {
						List<String> removedKeyList = insMap.get(insChkKey);
						if (removedKeyList == null) {
							removedKeyList = new ArrayList<>();
						}
						removedKeyList.add(key);
						insMap.put(insChkKey, removedKeyList);
						flg = true;
						break;
					}
				}
				// No surviving row follows, so the deletion is filed under "" and appended at the
				// end.
				if (!flg) {
					List<String> removedKeyList = insMap.get("");
					if (removedKeyList == null) {
						removedKeyList = new ArrayList<>();
					}
					removedKeyList.add(key);
					insMap.put("", removedKeyList);
				}
			}
		
		}
		
		// 変更項目を抽出
		var changedKeyMap = changed(list1, list2, keyNames);
		// キーマップされたlist1
		var oldList = convertKeyMapList(list1, keyNames);

		// 差分出力されるリスト
		List<Map<String,String>> resultList = new ArrayList<>();
		
		for (var map : list2) {
			String key = makeKeyValue(map, keyNames);
			
			// 挿入位置確認
			var rlist = insMap.get(key);
			// DEL rows come before the anchor row itself, keeping their list1 position relative to
			// it.
			if (rlist != null) {
				for (var rk : rlist) {
					// 削除され、それ以外に存在しないキーを検出した場合は、DELで出力
					Map<String,String> nmap = new LinkedHashMap<>(oldList.get(rk));
					// Deleted rows carry their old values from list1, since they have no row in
					// list2.
					nmap.put("_CHG_TYPE_", "DEL");
					resultList.add(nmap);
				}
			}
			
			var chgItemSet = changedKeyMap.get(key);
			// A null here means the row is unchanged, so it is not written.
			if (chgItemSet != null) {
				// セットが空ならADD、それ以外はCHGと変更項目名を
				// 新しいデータで出力する
				Map<String,String> nmap = new LinkedHashMap<>(map);
				// A row whose columns X and Y changed is tagged "CHG;X;Y", in list2 column order.
				if (chgItemSet.isEmpty()) {
					nmap.put("_CHG_TYPE_", "ADD");
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append("CHG");
					for (String chgItem : chgItemSet) {
						sb.append(";").append(chgItem);
					}
					nmap.put("_CHG_TYPE_", new String(sb));
				}
				resultList.add(nmap);
			}
		}
		
		// 最後に キーなしで挿入指定されたデータを挿入
		var rlist = insMap.get("");
		// Deletions after the last surviving row are appended in list1 order.
		if (rlist != null) {
			for (var rk : rlist) {
				// 削除され、それ以外に存在しないキーを検出した場合は、DELで出力
				Map<String,String> nmap = new LinkedHashMap<>(oldList.get(rk));
				nmap.put("_CHG_TYPE_", "DEL");
				resultList.add(nmap);
			}
		}
        
		return resultList;
	}
	// ここまで DIFF関連 ------------------------------------------------------	

	public static void main(String[] args) throws IOException {
		// Reads two workbooks, compares them on the "JAN" column and writes the diff to a new
		// workbook.
		List<Map<String,String>> list1 = XlsUtil.toList(new File("C:/users/user/desktop/東海S.xlsx"), -1);
		List<Map<String,String>> list2 = XlsUtil.toList(new File("C:/users/user/desktop/北陸A.xlsx"), -1);
		List<Map<String,String>> changedList = DiffMaker.createChangedList(list1, list2, new String[]{"JAN"});
		XlsUtil.toXls(changedList, new File("C:/users/user/desktop/差分.xlsx"),true);
	}
}
