package net.dallefen.diffupdater;

/**
 * 差分データ中の挿入・削除セルに指定することで、
 * 挿入テキストを追加するための便利クラス
 *
 */
public class AddTexts {
	
	/** 挿入テキスト(リッチテキスト前) */
	private final String startAddText;

	/** 挿入テキスト(リッチテキスト後) */
	private final String endAddText;

	/**
	 * リッチテキストフレーム前後の挿入テキスト
	 * @param startAddText リッチテキストフレーム前(始点)に挿入テキスト
	 * @param endAddText リッチテキストフレーム後(終点)に挿入テキスト
	 */
	public AddTexts(String startAddText, String endAddText) {
		// Both texts are stored as given, with no null check. CondAddText uses an instance holding
		// two empty strings as its result when nothing matches.
		this.startAddText = startAddText;
		this.endAddText = endAddText;
	}

	/**
	 * リッチテキストフレーム前(始点)に挿入テキストを取得
	 * @return リッチテキストフレーム前(始点)に挿入テキスト
	 */
	public String getStartAddText() {
		return startAddText;
	}

	/**
	 * リッチテキストフレーム後(終点)に挿入テキストを取得
	 * @return リッチテキストフレーム後(終点)に挿入テキスト
	 */
	public String getEndAddText() {
		return endAddText;
	}
}
