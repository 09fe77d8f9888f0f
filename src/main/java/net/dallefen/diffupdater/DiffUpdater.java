/*
 * Updates InDesign documents from one or more diff workbooks. doRun first converts each workbook
 * into a TSV under a cleared temp folder and writes the set of changed item names to items.txt. It
 * then unpacks the JSX scripts and runs the update script once per target document, followed by
 * each link file (a script, or the TextOverflow tool for .json links). Afterwards it gathers
 * errors reported by the script side and key values that no document matched, and writes them to a
 * warning workbook. The temp folder, its file names and the order of jsxArgs are the contract
 * shared with the scripts.
 */
package net.dallefen.diffupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dallefen.diffupdater.ProcessItem.AddItem;
import net.dallefen.diffupdater.ProcessItem.Replace;
import net.dallefen.dtp.DtpApplicationFactory;
import net.dallefen.dtp.InDesign;
import net.dallefen.dtp.JsxScriptException;
import net.dallefen.util.Utilities;

/**
 * 差分反映実行クラス。差分エクセルファイルを読み込んでinddファイルを更新する。
 */
public class DiffUpdater {
	
	/**
	 * Created once in the constructor and used for every doScript call in a run.
	 */
	private final InDesign indesign;
	
	/**
	 * Path of the external TextOverflow launcher; an empty string turns that step off.
	 */
	private final String textOverflowPath;
	
	
	public DiffUpdater(String indesignVersion,String textOverflowPath){
		this.indesign = DtpApplicationFactory.createInDesign(indesignVersion);
		this.textOverflowPath = textOverflowPath;
	}
	
	
	/**
	 * Returns true when the warning workbook was written, that is when at least one error or
	 * unmatched key value was found. At least one diff xlsx path is required, because the warning
	 * file is placed next to the first one.
	 */
	public boolean doRun(SettingData sd) throws IOException, JsxScriptException{
		/*■テンポラリフォルダを準備する*/
		final File tempFolder = new File(System.getProperty("java.io.tmpdir"),"DiffUpdater");
		if(!tempFolder.exists()){
			tempFolder.mkdir();
		}
		/*テンポラリフォルダをクリアする*/
		clearFolder(tempFolder);
		
		
		/*■差分エクセルファイルを処理してtsvファイルを作成し、中に含まれるアイテム名の集合を取得する*/
		final File tempDataFolder = new File(tempFolder,"diffdata");
		if(!tempDataFolder.exists()){
			tempDataFolder.mkdir();
		}
		/*diff用データフォルダをクリアする*/
		clearFolder(tempDataFolder);
		/*差分エクセルファイルを処理してtsvファイルを作成する*/
		final Set<String> items = makeDiffTsvFiles(tempDataFolder,sd);
		// The item list is written to a fixed path inside the temp folder, which is passed to the
		// script as slot 0.
		final File itemsFile = new File(tempFolder,"items.txt");
		/*差分ファイルに含まれるアイテム名をテキスト出力する*/
		makeItemsFile(itemsFile,items);
		
		
		/*■jsxファイルを準備する*/
		final File diffUpdaterJsxFile = new File(tempFolder,"DiffUpdater.jsxbin");
		// The file is only unpacked when absent; it is marked for deletion when the program exits.
		if(!diffUpdaterJsxFile.exists()){
			createJsxFile(diffUpdaterJsxFile);
		}
		final File scrRunJsxFile = new File(tempFolder,"ScrRun.jsxbin");
		// ScrRun is only needed when there are link files to run.
		if(!sd.getLinkFilePaths().isEmpty() && !scrRunJsxFile.exists()){
			createJsxFile(scrRunJsxFile);
		}
		
		
		/*■JSX処理に渡すパラメータを準備する。*/
		String findKomaRule = sd.getFindKomaRule();
		// "Group" takes no value; every other rule is sent as rule and value joined by a tab, for
		// example "Name\tabc".
		if(!findKomaRule.equals("Group")){
			findKomaRule = findKomaRule + "\t" + sd.getFindKomaRuleValue();
		}
		
		// Positional script arguments: 0 is the temp folder with forward slashes and a trailing
		// slash, 1 the indd path, 2 the key name and range, 3 the find rule, 4 the save path and 5
		// the red rectangle flag.
		final List<Object> jsxArgs = new ArrayList<>();
		jsxArgs.add(tempFolder.getPath().replace("\\","/") + "/");
		jsxArgs.add("");		//暫定的に入れるので後で書き換える
		jsxArgs.add(sd.getFindKomaKeyName() + "\t" + sd.getFindKomaKeyRange());
		jsxArgs.add(findKomaRule);
		jsxArgs.add("");		//暫定的に入れるので後で書き換える
		jsxArgs.add(sd.isRedRectOn());
		
		/*■処理対象のドキュメント一覧を取得し、ドキュメント分のループを開始する*/
		String saveFolderPath = sd.getSaveFolderPath();
		
		//エラーリストファイルは最初の差分xlsxファイルと同じ場所に出力する
		final File errFileFolder = new File(sd.getDiffXlsxPaths().get(0)).getParentFile();
		final File errXlsxFile = new File(errFileFolder,"差分反映_警告.xlsx");
		// The old warning workbook and the script's output files are deleted so that the existence
		// checks below only see what this run produced.
		errXlsxFile.delete();
		final File errSrcFile = new File(tempFolder,"差分反映エラー.tsv");
		errSrcFile.delete();
		final File idsFile = new File(tempFolder,"差分FoundIDs.tsv");
		idsFile.delete();

		final List<String> list = new ArrayList<>();
		// An empty path stands for the active document. For it, slots 1 and 4 are left as empty
		// strings.
		if(sd.isActiveDoc()){
			//アクティブドキュメントを対象とする
			list.add("");
		}else{
			//入力されたファイル一覧を対象とする
			list.addAll(sd.getInddFilePaths());
		}
		for(String inddFilePath: list){
			if(!inddFilePath.equals("")){
				File saveFile = new File(inddFilePath);
				// With no save folder the document is saved to its own path; otherwise to a file
				// of the same name in the save folder.
				if(!saveFolderPath.equals("")){
					saveFile = new File(saveFolderPath,saveFile.getName());
				}
				// jsxArgs is reused for every document, so both per-document slots are overwritten
				// on each pass.
				jsxArgs.set(1,inddFilePath.replace("\\","/"));
				jsxArgs.set(4,saveFile.getPath().replace("\\","/"));
			}
			indesign.doScript(diffUpdaterJsxFile,jsxArgs);
			/*リンクファイルごとに、jsonならTextOverflowを、それ以外はスクリプトを実行する*/
			for(String linkPath: sd.getLinkFilePaths()){
				if(linkPath.toLowerCase().endsWith(".json")){
					runTextOverflow(linkPath);
				}else{
					final List<Object> args = new ArrayList<>();
					args.add(linkPath);
					indesign.doScript(scrRunJsxFile,args);
				}
			}
		}	/*list を処理するループ終わり*/
		
		
		/*■エラーファイルを出力するか判定し、出力する*/
		final List<Map<String,String>> errList = new ArrayList<>();
		/*jsx側での処理中のエラーリスト*/
		if(errSrcFile.exists()){
			errList.addAll(TxtUtil.toList(errSrcFile));
		}
		// Compares the key values in the diff TSVs with the IDs the script recorded in idsFile.
		final Set<String> notFoundKeyValues = checkNotFoundKeyValue(tempDataFolder,idsFile,sd.getFindKomaKeyName(),
				sd.getFindKomaKeyRange());
		/*差分ファイルに存在するが、inddになかったキー項目値リスト*/
		if(!notFoundKeyValues.isEmpty()){
			final List<Map<String,String>> nfKeyList = new ArrayList<>();
			for(String notFoundKeyValue: notFoundKeyValues){
				final Map<String,String> map = new LinkedHashMap<>();
				map.put(sd.getFindKomaKeyName(), "");
				map.put("項目名", "");
				map.put("項目値", "");
				// Keys have the form "KP<page>@<value>" for page range and "K<value>" otherwise.
				// For "KP12@A1", substring(2, idx) gives "12" and the part after "@" gives "A1".
				if(sd.getFindKomaKeyRange().equals("page")){
					final int idx = notFoundKeyValue.indexOf("@");
					final String pageNum = notFoundKeyValue.substring(2, idx);
					map.put("理由","ページ番号：" + pageNum + "に、キー項目値：" + notFoundKeyValue.substring(idx + 1) + "が見つかりません");
				}else{
					// substring(1) drops the leading "K".
					map.put("理由", "ドキュメントに、キー項目値：" + notFoundKeyValue.substring(1) + "が見つかりません");
				}
				nfKeyList.add(map);
			}
			errList.addAll(nfKeyList);
		}
		if(!errList.isEmpty()){
			XlsUtil.toXls(errList,errXlsxFile,false);
		}
		
		return !errList.isEmpty();
	}
	
	
	/**
	 * Builds every key from the TSV rows, then removes each line of idsFile. Whatever is left was
	 * in the diff data but not found in any document. The lines in idsFile must use exactly the
	 * "KP…@…" or "K…" form built here.
	 */
	private Set<String> checkNotFoundKeyValue(final File tempDataFolder,final File idsFile,
			final String keyName,final String keyRange) throws IOException{
		final Set<String> dataKeySet = new HashSet<>();
		/*差分データファイル群からキー項目値の一覧のSetを作成する*/
		for(File dataFile: tempDataFolder.listFiles()){
			try(TableReader tr = new TableReader(dataFile)){
				Map<String, String> map;
				while((map = tr.readData()) != null){
					if(keyRange.equals("page")){
						dataKeySet.add("KP" + map.get("ページ番号") + "@" + map.get(keyName));
					}else{
						dataKeySet.add("K" + map.get(keyName));
					}
				}
			}
		}
		/*inddで見つかったキー項目値をSetから取り除く*/
		try(BufferedReader tr = (BufferedReader)TableReader.createTsvReader(idsFile)){
			String inddKey;
			while((inddKey = tr.readLine()) != null){
				dataKeySet.remove(inddKey);
			}
		}
		return dataKeySet;
	}
	
	
	/**
	 * 差分エクセルファイル群をtsvファイルに変換する
	 * @param tempDataFolder tsvファイルの出力先フォルダ
	 * @param sd 設定データ
	 * @return 差分ファイルに含まれるアイテム名の集合
	 * @throws IOException
	 */
	private Set<String> makeDiffTsvFiles(final File tempDataFolder,
			final SettingData sd) throws IOException{
		final DataService dataSv = createDataService(sd);
		final boolean pageFlag = sd.getFindKomaKeyRange().equals("page");
		
		final Set<String> allItems = new HashSet<>();
		for(String diffXlsxPath: sd.getDiffXlsxPaths()){
			final File diffXlsFile = new File(diffXlsxPath);
			final String nm = diffXlsFile.getName();
			// Strips the five-character ".xlsx" extension, so "a.xlsx" becomes "a.tsv" inside the
			// data folder.
			final File diffTsvFile = new File(tempDataFolder,nm.substring(0, nm.length() - 5) + ".tsv");
			allItems.addAll(DiffXlsToTxt.makeDiffTxt(diffXlsFile, diffTsvFile, dataSv, sd.getFindKomaKeyName(), pageFlag));
		}
		/*_CHANGED_項目とページ番号項目は削除*/
		allItems.remove("_CHANGED_");
		allItems.remove("ページ番号");
		return allItems;
	}
	
	
	/**
	 * Writes one item name per line in UTF-8; the order follows the set's iteration.
	 */
	private File makeItemsFile(final File txtFile,Set<String> items) throws IOException{
		try(final PrintWriter pw = new PrintWriter(txtFile,"utf-8")){
			for(String item: items){
				pw.println(item);
			}
		}
		return txtFile;
	}
	
	
	/**
	 * textOverflowPathのファイルが存在し、その名前が「実行.」で始まる場合、TextOverflowを実行する
	 * @param linkPath jsonファイルのパス
	 */
	private void runTextOverflow(final String linkPath) throws IOException{
		// Runs only when a launcher path is set, the file exists and its name starts with "実行.".
		// The call blocks until the tool exits.
		if(textOverflowPath.equals("")){return;}
		final File tofRunFile = new File(textOverflowPath);
		if(tofRunFile.exists() && tofRunFile.getName().startsWith("実行.")){
			final ProcessBuilder pb = new ProcessBuilder(textOverflowPath,linkPath);
			// Nothing reads the tool's output, so it is discarded; a full pipe would block the tool.
			pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
			try{
				final Process p = pb.start();
				p.waitFor();
			}catch(InterruptedException ex){
				// An interrupt is rethrown as an IOException carrying only the message.
				throw new IOException(ex.getMessage());
			}
		}
	}
	
	
	/**
	 * フォルダ直下のファイルを削除する（サブフォルダは削除しない）
	 * @param folder
	 * @return 同じフォルダインスタンスを返す
	 */
	private static File clearFolder(final File folder){
		// listFiles returns null when the folder is missing or is not a directory, so nothing is
		// deleted. A subfolder that still holds files is left in place.
		final File[] listFiles = folder.listFiles();
		if(listFiles != null){
			for(File f: listFiles){
				f.delete();
			}
		}
		return folder;
	}
	
	
	private File createJsxFile(final File jsxFile) throws IOException{
		// The resource path is relative to this class's package, under "resources/" with the same
		// file name.
		final InputStream jsxResource = getClass().getResourceAsStream("resources/" + jsxFile.getName());
		Utilities.createFileByResource(jsxResource,"UTF-8",jsxFile);
		jsxFile.deleteOnExit();		//プログラム終了時にファイルを削除する
		return jsxFile;
	}
	
	
	/**
	 * SettingDataからDataServiceを作成する
	 * @param sd
	 * @return 作成したDataService
	 */
	private DataService createDataService(SettingData sd){
		// Builds one ItemService per process item. Each of the digit, kana, letter and symbol
		// settings maps to WIDE or NARROW, and any other Replace value maps to NONE.
		final DataService dSv = new DataService();
		for(ProcessItem pItem: sd.getProcessItems()){
			final ItemService itemSv = new ItemService(pItem.getItemName());
			final Replace numberRep = pItem.getNumberRep();
			if(numberRep == Replace.全角に置換する){
				itemSv.setDigit(ItemService.ConvertNW.WIDE);
			}else if(numberRep == Replace.半角に置換する){
				itemSv.setDigit(ItemService.ConvertNW.NARROW);
			}else{
				itemSv.setDigit(ItemService.ConvertNW.NONE);
			}
			final Replace kanaRep = pItem.getKanaRep();
			if(kanaRep == Replace.全角に置換する){
				itemSv.setKana(ItemService.ConvertNW.WIDE);
			}else if(kanaRep == Replace.半角に置換する){
				itemSv.setKana(ItemService.ConvertNW.NARROW);
			}else{
				itemSv.setKana(ItemService.ConvertNW.NONE);
			}
			final Replace letterRep = pItem.getLetterRep();
			if(letterRep == Replace.全角に置換する){
				itemSv.setAlphabet(ItemService.ConvertNW.WIDE);
			}else if(letterRep == Replace.半角に置換する){
				itemSv.setAlphabet(ItemService.ConvertNW.NARROW);
			}else{
				itemSv.setAlphabet(ItemService.ConvertNW.NONE);
			}
			final Replace symbolRep = pItem.getSymbolRep();
			if(symbolRep == Replace.全角に置換する){
				itemSv.setSymbol(ItemService.ConvertNW.WIDE);
			}else if(symbolRep == Replace.半角に置換する){
				itemSv.setSymbol(ItemService.ConvertNW.NARROW);
			}else{
				itemSv.setSymbol(ItemService.ConvertNW.NONE);
			}
			for(ProcessItem.RepItem repItem: pItem.getRepList()){
				itemSv.addReplace(repItem.getFind(), repItem.getReplace(), repItem.isRegex());
			}
			itemSv.setCommaInsert(pItem.isNumComma());
			/*追加テキストの条件を追加する*/
			/*始めに最後のConCond項目に「なし」を設定する（入力エラー対応）*/
			final List<AddItem> addList = pItem.getAddList();
			// Forces the last condition to "なし" so the final group always ends with END and gets
			// registered. This changes the item's own list entry.
			if(!addList.isEmpty()){
				addList.get(addList.size()-1).setCondCon("なし");
			}
			CondAddText cd = new CondAddText();
			for(AddItem addItem: addList){
				/*追加条件を設定*/
				CondAddText.Cond addCd;
				// An unrecognised condition text becomes NONE.
				switch(addItem.getCond()){
				case "を含む": addCd = CondAddText.Cond.CONTAINS;break;
				case "で始まる": addCd = CondAddText.Cond.STARTS_WITH;break;
				case "で終わる": addCd = CondAddText.Cond.ENDS_WITH;break;
				case "正規表現マッチ": addCd = CondAddText.Cond.REGEX;break;
				case "を含まない": addCd = CondAddText.Cond.NOT_CONTAINS;break;
				case "で始まらない": addCd = CondAddText.Cond.NOT_STARTS_WITH;break;
				case "で終わらない": addCd = CondAddText.Cond.NOT_ENDS_WITH;break;
				case "と等しい": addCd = CondAddText.Cond.EQUAL;break;
				case "と等しくない": addCd = CondAddText.Cond.NOT_EQUAL;break;
				default: addCd = CondAddText.Cond.NONE;break;
				}
				String condCon = addItem.getCondCon();
				CondAddText.Operation cdOp;
				// "かつ" and "または" chain a condition into the current group; anything else closes
				// the group. For example, conditions with かつ, または and なし form one CondAddText
				// holding three conditions.
				switch(condCon){
				case "かつ": cdOp = CondAddText.Operation.AND;break;
				case "または": cdOp = CondAddText.Operation.OR;break;
				default: cdOp = CondAddText.Operation.END;break;
				}
				cd.addCond(addItem.getItemName(),addItem.getItemValue(),addCd,cdOp);
				/*プレアド+サフアドの追加テキストがあれば追加する*/
				String preAdd = addItem.getPreAdd();
				String sufAdd = addItem.getSufAdd();
				if(!preAdd.equals("") || !sufAdd.equals("")){
					cd.setAddTexts(new AddTexts(preAdd,sufAdd));
				}
				// A group is registered only when it is closed, so conditions after the last END
				// would be lost; the forced "なし" above prevents that.
				if(cdOp == CondAddText.Operation.END){
					/*CondAddText を ItemService に登録し、新しい CondAddText を作り直す*/
					itemSv.addCondAddText(cd);
					cd = new CondAddText();
				}
			}
			/*画像枠削除の設定を行う*/
			itemSv.setEmptyImageRemove(pItem.isEmptyImageFrameRemove());
			
			dSv.add(itemSv);
		}
		return dSv;
	}
	
	
	/**
	 * DiffUpdaterクラスのコンソール起動法
	 * <p>指定した.indd、もしくは既存の「設定.xml」ファイルを読み込んで、差分更新処理を行う。
	 * @param args 1.設定.xml 2.差分.xlsx 3.indd
	 * @throws IOException
	 * @throws JsxScriptException
	 */
	public static void main(String[] args) throws IOException,JsxScriptException {
		final Environment env = MainJFrame.loadEnv();
		final String indesignVer = env.getInDesignVer();
		
		// Exactly three arguments are expected. Each one replaces the stored setting only when its
		// extension matches, so any other text keeps the value from the saved settings.
		String xmlFilePath = args[0];
		String diffFilePath = args[1];
		String inddFilePath = args[2];
		SettingData sData = MainJFrame.loadSettingData();
		if(xmlFilePath.toLowerCase().endsWith(".xml")){
			sData = SettingData.createSettingData(new File(xmlFilePath));
		}
		if(diffFilePath.toLowerCase().endsWith(".xlsx")){
			List<String> diffFiles = new ArrayList<>();
			diffFiles.add(diffFilePath);
			sData.setDiffXlsxPaths(diffFiles);
		}
		if(inddFilePath.toLowerCase().endsWith(".indd")){
			List<String> inddFiles = new ArrayList<>();
			inddFiles.add(inddFilePath);
			sData.setInddFilePaths(inddFiles);
		}
		
		DiffUpdater diffUp = new DiffUpdater(indesignVer,env.getTextOverflowPath());
		diffUp.doRun(sData);
	}
	
	
}
