package net.dallefen.diffupdater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 行を指定の条件下で、指定のテキストを挿入・削除セルに追加
 *
 */
public class CondAddText {
	
	/**
	 * 条件項目の関係を表す
	 */
	public static enum Operation {
		AND,
		OR,
		END
	}
	
	/**
	 * 条件を表す
	 */
	public static enum Cond {
		NONE {
			/**
			 * 無条件成立
			 */
			@Override
			public boolean isMatch(String text, String condText) {
				return true;
			}
		},
		EQUAL {
			/**
			 * 指定文字と一致
			 */
			@Override
			public boolean isMatch(String text, String condText) {
				return text.equals(condText);
			}
		},
		CONTAINS {
			/**
			 * 指定文字が含まれている
			 */
			@Override
			public boolean isMatch(String text, String condText) {
				return text.contains(condText);
			}
		},
		NOT_CONTAINS {
			/**
			 * 指定文字が含まれていない
			 */
			@Override
			public boolean isMatch(String text, String condText) {
				return (!text.contains(condText));
			}
		},
		STARTS_WITH {
			/**
			 * 指定文字から始まる
			 */
			@Override
			public boolean isMatch(String text, String condText) {
				return text.startsWith(condText);
			}
		},
		ENDS_WITH {
			/**
			 * 指定文字で終わる
			 */
			@Override
			public boolean isMatch(String text, String condText) {
				return text.endsWith(condText);
			}
		},
		NOT_STARTS_WITH {
			/**
			 * 指定文字から始まらない
			 */
			@Override
			public boolean isMatch(String text, String condText) {
				return !(text.startsWith(condText));
			}
		},
		NOT_ENDS_WITH {
			/**
			 * 指定文字で終わらない
			 */
			@Override
			public boolean isMatch(String text, String condText) {
				return !(text.endsWith(condText));
			}
		},
		NOT_EQUAL {
			/**
			 * 指定文字と一致しない
			 */
			@Override
			public boolean isMatch(String text, String condText) {
				return !(text.equals(condText));
			}
		},
		REGEX {
			/**
			 * 指定正規表現パターンと一致する
			 */
			@Override
			public boolean isMatch(String text, String condText) {
				// This matches if the pattern occurs anywhere in the text (find, not a full
				// match). The pattern is compiled on every call, and an invalid pattern throws
				// PatternSyntaxException.
				return Pattern.compile(condText).matcher(text).find();
			}
		};
		
		/**
		 * chkTextがcondTextの条件にマッチするかを返す
		 *
		 * @param chkText chkTextに条件とするテキスト
		 * @param condText マッチする文字列
		 * @return マッチしたらtrue
		 */
		public abstract boolean isMatch(String chkText, String condText);
	}
	
	/**
	 * This is the shared result for no match. Both texts are empty strings.
	 */
	private static final AddTexts nullTexts = new AddTexts("","");
	private final List<SingleCond> condList = new ArrayList<>(); // 条件
	private AddTexts addTexts = nullTexts; // 付加するテキスト

	public CondAddText() {
	}

	/**
	 * 単一条件用コンストラクタ
	 * @param itemName     確認項目名
	 * @param condText     一致判定の文字列
	 * @param cond         判定条件
	 * @param addTexts	    条件成立の場合に追加するテキスト
	 */
	public CondAddText(String itemName, String condText, Cond cond, AddTexts addTexts) {
		this(itemName, condText, cond, Operation.END, addTexts);
	}
	
	
	/**
	 * 条件を指定して生成
	 *
	 * @param itemName     確認項目名
	 * @param condText     一致判定の文字列
	 * @param cond         判定条件
	 * @param operation    次の条件との演算子
	 * @param addTexts	   条件成立の場合に追加するテキスト
	 */
	public CondAddText(String itemName, String condText, Cond cond, Operation operation, AddTexts addTexts) {
		condList.add(new SingleCond(itemName, condText, cond, operation));
		this.addTexts = addTexts;
	}

	/**
	 * 条件を追加
	 *
	 * @param itemName     確認項目名
	 * @param condText     一致判定の文字列
	 * @param cond         判定条件
	 * @param operation    次の条件との演算子
	 */
	public void addCond(String itemName, String condText, Cond cond, Operation operation) {
		condList.add(new SingleCond(itemName, condText, cond, operation));
	}
	
	/**
	 * 条件にマッチしたときに挿入・削除セルに付加するテキストを登録
	 *
	 * @param addTexts 条件マッチに追加するテキスト
	 */
	public void setAddTexts(AddTexts addTexts) {
		this.addTexts = addTexts;
	} 

	/**
	 * 与えられたレコード条件が合致しているかを返す
	 * @param target    処理対象データ(項目名が空の場合、このtargetデータが条件判定に使用される)
	 * @param dataMap   変更データ現行データマップ
	 * @return 合致したらtrue
	 */
	public boolean isMatch(String target, Map<String,String> dataMap) {
		// Each condition adds T or F, then "&" for AND or "|" for OR. END adds nothing. For
		// example, T with AND, F with OR and T with END give "T&F|T".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < condList.size(); i++) {
			SingleCond singleCond = condList.get(i);
			
			if (singleCond.isMatch(target, dataMap)) {
				sb.append("T");
			} else {
				sb.append("F");
			}
			if (singleCond.operation == Operation.AND) {
				sb.append("&");
			} else if (singleCond.operation == Operation.OR) {
				sb.append("|");
			}
		}
		String s = new String(sb);
		// A last condition with AND or OR would leave an operator with nothing after it. It is
		// dropped so the reduction still ends in a single letter.
		if (s.endsWith("&") || s.endsWith("|")) {
			s = s.substring(0, s.length() -1);
		}
		//s = "T|F&T&F"という条件式を文字列置換で解いていく
		//ANDの計算--------------------------------------------
		//T&T = T、それ以外 = F とする
		while (s.contains("&")) {
			// All ANDs are reduced before any OR, so AND binds tighter. "T|F&F" becomes "T|F" and
			// then "T". Each pass replaces pairs left to right, so "T&T&F" becomes "T&F" and then
			// "F".
			s = s.replace("T&T", "T");
			s = s.replace("T&F", "F");
			s = s.replace("F&T", "F");
			s = s.replace("F&F", "F");
		}
		//ORの計算--------------------------------------------
		//T|T = T
		//T|F = T
		//F|T = T
		//F|F = F
		while (s.contains("|")) {
			s = s.replace("T|T", "T");
			s = s.replace("T|F", "T");
			s = s.replace("F|T", "T");
			s = s.replace("F|F", "F");
		}
		
		// With no conditions the string is empty and nothing matches. END is only valid on the
		// last condition. Placed earlier, it leaves adjacent letters such as "TT" and the result
		// is false.
		return s.equals("T");
		
	}
	
	/**
	 * 条件にマッチしたときに挿入・削除セルに付加するテキストを取得
	 * @param target    処理対象データ(項目名が空の場合、このtargetデータが条件判定に使用される)
	 * @param dataMap   変更データ現行データマップ
	 * @return 付加するテキスト(条件にマッチしなければ、空文字列のテキスト)
	 */
	public AddTexts getAddText(String target, Map<String,String> dataMap) {
		if (isMatch(target, dataMap)) {
			return addTexts;
		}
		return nullTexts;
	}


	/**
	 * 単一の条件
	 */
	private class SingleCond {

		private final String itemName; // 確認項目名
		private final String condText; // 一致判定用のテキスト
		private final Cond cond;       // 条件
		private final Operation operation; // 次の条件との関係

		SingleCond(String itemName, String condText, Cond cond, Operation operation) {
			// A null or empty item name makes this condition test the target text instead of a map
			// entry.
			if (itemName == null || itemName.equals("")) {
				itemName = "_Self_";
			}
			this.itemName = itemName;
			this.condText = condText;
			this.cond = cond;
			this.operation = operation;
		}

		/**
		 * 引数targetまたはdataMapの項目値が自身の条件に一致しているかを返す
		 * @param target 処理対象データ
		 * @param dataMap 項目名と値のマップ
		 * @return 一致したらtrue
		 */
		boolean isMatch(String target, Map<String,String> dataMap) {
			
			String data;
			if (itemName.equals("_Self_")) {
				data = target;
			} else {
				data = dataMap.get(itemName);
			}
			// A missing map entry or a null target is tested as an empty string. So NOT_CONTAINS
			// and the other negated conditions match on it, and EQUAL matches only an empty
			// condText.
			if (data == null) {
				data = "";
			}
			
			return cond.isMatch(data, condText);
		}

	}
	
	public static void main(String[] args) {
		String s = "T|F&T&F|T";
		System.out.println(s);
	}
	
}
