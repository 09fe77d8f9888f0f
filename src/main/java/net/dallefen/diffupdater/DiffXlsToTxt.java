/*
 * Turns a diff workbook into a tab-separated text file for the InDesign script. Every sheet is
 * read with row 0 as its header, and a row is kept only if at least one of its cells is filled
 * yellow. Those column names are listed in "_CHANGED_", joined by ";". makeDiffTxt checks that the
 * key columns exist and converts each changed value through its ItemService. It then writes one
 * row per changed row, using the union of all changed columns plus the key, page and "_CHANGED_"
 * columns.
 */
package net.dallefen.diffupdater;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * 差分エクセルファイルを解析して、変更されたセルの一覧を含む情報を持つTSVファイルを作成します。
 */
public class DiffXlsToTxt {
	
	/**
	 * Shared array returned by getRGB for automatic colour, so callers must not modify it.
	 */
	private static final short[] rgbBlack = new short[]{0,0,0};
	
	/**
	 * Matches the literal tokens "<000D>" and "<000A>" in any letter case.
	 */
	private static final Pattern KEY_VALUE_DEL = Pattern.compile("(<000D>|<000A>)",Pattern.CASE_INSENSITIVE);
	
	
	/**
	 * 差分エクセルから、黄色のセルがある行のデータ情報を作成します。
	 * @param xlsFile 差分xlsxファイル
	 * @return 変更された項目名を「_CHANGED_」に持つ行データのリスト
	 * @throws java.io.IOException 
	 */
	public static List<Map<String,String>> createList(final File xlsFile) throws IOException{
		/*読み取りファイルを開く*/
		final List<Map<String,String>> list = new ArrayList<>();
		try(final Workbook wb = XlsUtil.getWorkBook(xlsFile)){
			for(int k=0;k < wb.getNumberOfSheets();k++){
				final Sheet sheet = wb.getSheetAt(k);
				final List<String> heads = getHeaderRowValues(sheet,0);
				int lastRowNum = sheet.getLastRowNum();
				// Row 0 is the header; rows missing from the sheet are skipped.
				for(int i=1;i < lastRowNum+1;i++){
					final Row row = sheet.getRow(i);
					if(row == null){continue;}
					final Map<String, String> map = new LinkedHashMap<>();
					final StringBuilder sb = new StringBuilder();
					// Header names are paired with columns by position from column 0. The header
					// row is therefore expected to start at column A with no blank cells between
					// names.
					for(int j=0;j < heads.size();j++){
						final String head = heads.get(j);
						final Cell cell = row.getCell(j);
						/*セルの値*/
						String cellValue = XlsUtil.getCellValue(cell);
						map.put(head, cellValue);
						// A cell that was never created has no colour either.
						if(cell == null){continue;}
						/*セルの色（黄色が変更点の目印）*/
						CellStyle cellSty = cell.getCellStyle();
						// With no colour object the indexed fill is compared with YELLOW;
						// otherwise the RGB must be exactly 255, 255, 0.
						XSSFColor fc = (XSSFColor)cellSty.getFillForegroundColorColor();
						if(fc == null){
							short fillColor = cellSty.getFillForegroundColor();
							if(fillColor == IndexedColors.YELLOW.getIndex()){
								sb.append(";").append(head);
							}
						}else{
							short[] rgb = getRGB(fc);
							if(rgb[0] == 255 && rgb[1] == 255 && rgb[2] == 0){
								sb.append(";").append(head);
							}
						}
					}
					// The builder holds ";B;C" when columns B and C are yellow, so substring(1)
					// stores "B;C". Rows with no yellow cell are dropped.
					if(0 < sb.length()){
						map.put("_CHANGED_",sb.substring(1));
						list.add(map);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * XSSFColorクラスからRGB(Indexed)値を取得します。
	 * @param color
	 * @return RGB値の配列
	 */
	private static short[] getRGB(XSSFColor color){
		byte[] rgb = color.getRGB();
		if(rgb == null){
			short colorIdx = color.getIndexed();
			if(colorIdx == IndexedColors.AUTOMATIC.getIndex()){
				return rgbBlack;
			}else{
				// Indexed colours without RGB are looked up in the legacy palette by index.
				Map<Integer,HSSFColor> indexHash = HSSFColor.getIndexHash();
				HSSFColor hssfColor = indexHash.get((int)colorIdx);
				return hssfColor.getTriplet();
			}
		}else{
			short[] rgbValue = new short[3];
			// Masking with 0xff turns the signed byte into 0 to 255, so the byte -1 becomes 255.
			rgbValue[0] = (short)(rgb[0] & 0xff);
			rgbValue[1] = (short)(rgb[1] & 0xff);
			rgbValue[2] = (short)(rgb[2] & 0xff);
			return rgbValue;
		}
	}
	
	/**
	 * ヘッダ行の内容をListで返す。（値が空ではないセルの値のみ対象）
	 * @param sheet
	 * @param rowIdx ヘッダ行のインデックス
	 * @return ヘッダ値のリスト
	 */
	private static List<String> getHeaderRowValues(final Sheet sheet,final int rowIdx) {
		final List<String> list = new ArrayList<>();
		final Row row = sheet.getRow(rowIdx);
		if(row == null){return list;}
		for(int i=row.getFirstCellNum();i < row.getLastCellNum();i++){
			final Cell cell = row.getCell(i);
			final String value = XlsUtil.getCellValue(cell);
			if(!value.equals("")){list.add(value);}
		}
		return list;
	}
	
	
	/**
	 * List<Map<String,String>>形式のリストをTSVファイルに変換する。
	 * @param list Listに含まれるMapのキー項目は等しいことが前提。
	 * @param txtFile 出力先保存ファイル
	 * @return 保存ファイル
	 * @throws IOException 
	 */
	public static File toTxt(final List<Map<String, String>> list,final File txtFile) throws IOException{
		// An empty list returns without creating the file.
		if(list.isEmpty()){return txtFile;}
		// Column order is taken from the first map and applied to every row, so all maps must have
		// the same keys.
		final List<String> header = new ArrayList<>(list.get(0).keySet());
		try(final PrintWriter pw = new PrintWriter(txtFile,"utf-8")){
			/*ヘッダ行を出力*/
			for(int i=0;i < header.size();i++){
				if(0 < i){pw.append("\t");}
				pw.append(header.get(i));
			}
			pw.append("\r\n");
			/*データを出力*/
			for(Map<String, String> map: list){
				for(int i=0;i < header.size();i++){
					if(0 < i){pw.append("\t");}
					pw.append(map.get(header.get(i)));
				}
				pw.append("\r\n");
			}
		}
		return txtFile;
	}
	
	/**
	 * 「ページ番号」項目、キー項目、「_CHANGED_」項目と変更された項目をキーに持ち、値は空にしたMapを作成します。
	 * @param list
	 * @return 値が空のMap
	 */
	private static Map<String,String> makeBaseMap(final List<Map<String, String>> list,
			final String keyName,final boolean pageFlag){
		final Map<String,String> bmap = new HashMap<>();
		if(pageFlag){bmap.put("ページ番号", "");}	
		bmap.put(keyName, "");
		bmap.put("_CHANGED_","");
		for(Map<String, String> map: list){
			// The limit -1 keeps trailing empty parts of the split.
			final String[] chgItems = map.get("_CHANGED_").split(";",-1);
			for(String chgItem: chgItems){
				bmap.put(chgItem, "");
			}
		}
		return bmap;
	}
	
	/**
	 * 指定された差分xlsxファイルをタブ区切りテキストファイルに変換し、アイテム名一覧を返す。
	 * 「エラーが出た画像枠削除」項目が設定されていれば、テキストに印をつける。
	 * @param xlsFile 差分xlsxファイル
	 * @param txtFile 出力するテキストファイル
	 * @param dataSv 設定内容が反映されたデータサービス
	 * @param keyName キー項目名
	 * @param pageFlag ページ番号をキーにするならtrue
	 * @return 差分ファイルにあったアイテム名一覧
	 */
	public static Set<String> makeDiffTxt(final File xlsFile,final File txtFile,
			final DataService dataSv,final String keyName,final boolean pageFlag) throws IOException{
		final List<Map<String, String>> list = createList(xlsFile);
		/*キー項目があるかチェックする*/
		// Every row is checked, since each sheet has its own header row.
		for(final Map<String, String> data: list){
			if(!data.containsKey(keyName)){
				throw new IOException(xlsFile.getPath() + "に「" + keyName + "」項目（列）が必要です。");
			}
			if(pageFlag && !data.containsKey("ページ番号")){
				throw new IOException(xlsFile.getPath() + "に「ページ番号」項目（列）が必要です。");
			}
		}
		
		/*テキストに出力する項目用のMapを作成する*/
		final Map<String, String> bmap = makeBaseMap(list,keyName,pageFlag);
		/*各データのアイテム値をサービスを使って文字列置換して、新しいリストに入れる*/
		final List<Map<String,String>> nlist = new ArrayList<>();
		for(Map<String, String> map: list){
			// Every output row starts from a copy of the base map, so columns this row did not
			// change are written empty.
			final Map<String, String> nmap = new HashMap<>(bmap);
			final String chg = map.get("_CHANGED_");
			final String[] chgItems = chg.split(";",-1);
			/*画像枠削除の印づけがあるか*/
			boolean erflg = false;
			for(int i=0;i < chgItems.length;i++){
				final String itemNm = chgItems[i];
				final ItemService itemSv = dataSv.getByName(itemNm);
				final String value = map.get(itemNm);
				/*置き換えた値を反映させる*/
				final String newValue = itemSv.convertText(value, map);
				nmap.put(itemNm, newValue);
				/*画像枠削除が設定された項目に印を追加する*/
				if(itemSv.isEmptyImageRemove()){
					chgItems[i] = itemNm + "<<_ER_>>";
					erflg = true;
				}
			}
			/*エラーが出た画像枠削除の設定により、項目に印をつける*/
			if(erflg){
				final StringBuilder items = new StringBuilder(chgItems[0]);
				for(int i=1;i < chgItems.length;i++){
					items.append(";").append(chgItems[i]);
				}
				nmap.put("_CHANGED_", items.toString());
			}else{
				nmap.put("_CHANGED_", chg);
			}
			/*ページ番号を出力する場合、値を出力する*/
			if(pageFlag){nmap.put("ページ番号", map.get("ページ番号"));}
			
			/*キー項目値は文字列置換は不要だが、改行削除だけしておく*/
			final String keyValue = KEY_VALUE_DEL.matcher(map.get(keyName)).replaceAll("");
			nmap.put(keyName, keyValue);
			nlist.add(nmap);
		}
		
		/*テキストファイルに出力する*/
		toTxt(nlist,txtFile);
		
		/*Setを返す*/
		if(nlist.isEmpty()){return new HashSet<>();}
		return bmap.keySet();
	}
	
	
	/**
	 * mainメソッドコンソール起動法。
	 * 差分エクセルファイルを読み込んでタブ区切りテキストファイルを生成する。
	 * @param args 
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		// Converts one fixed workbook with an empty DataService, key column "関連商品" and page keys
		// on.
		final DataService dataSv = new DataService();
		makeDiffTxt(new File("C:/Users/sampleuser/Desktop/P176-177流し込み_差分.xlsx"),
				new File("C:/users/sampleuser/desktop/差分TEST.tsv"),
				dataSv,"関連商品",true);
	}
	
}
