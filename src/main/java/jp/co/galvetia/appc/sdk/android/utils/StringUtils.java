/*
 * Formats display values: a rating is cut to three characters and a download count becomes one of
 * four icon keys. Text is trimmed to a width budget with an optional tail, and short text is
 * padded to a fixed length; each static method stands alone.
 */
package jp.co.galvetia.appc.sdk.android.utils;

public class StringUtils {

	/*
	 *************************************************************************
	 * ステータス変換メソッド
	 *************************************************************************
	 */
	// 評価の星表示を変換
	public static String convertForRatingStar(String rating){
		if(rating == null){
			return "0";
		}
		// Keeps the first three characters, so "4.25" becomes "4.2"; the rating needs at least
		// three characters.
		return rating.substring(0, 3);
	}


	// ホットアイコンを変換
	public static String convertHotIcon(int downloadNum){
		String hotIconString = "hot_non";

		// ダウンロード数に応じて表示変更
		if(downloadNum >= 2500){
			// Thresholds are checked from the highest down, so 2600 gives "hot_h", 1600 "hot_m",
			// 600 "hot_l" and 499 keeps "hot_non".
			hotIconString = "hot_h";
		}else if(downloadNum >= 1500){
			hotIconString = "hot_m";
		}else if(downloadNum >= 500){
			hotIconString = "hot_l";
		}

		return hotIconString;
	}

	/*
	 *************************************************************************
	 * String Util Method
	 *************************************************************************
	 */
	// 文字列を切断
	public static String cutString(int maxByte, String value, String tail){
		int valByte = 0;
		StringBuffer strbuf = new StringBuffer("");

		// 空の場合は空を返す
		if(value == null){
			return "";
		}

		// 改行を削除
		value = value.replaceAll("\n", "");

		// 文字を一つずつ取得し、バイト数を足していく
		for(int i=0; i < value.length(); i++){
			char chara = value.charAt(i);

			// 文字の種類ごとに加算バイトを設定
			if(chara >= 0x20 && chara <= 0x7e){
				// Printable ASCII counts one unit and anything else two: with maxByte 5 and
				// "abcdef", the sixth character brings the total to 6, giving "abcde" plus tail,
				// and the tail itself is not counted.
				valByte += 1;
			}else{
				valByte += 2;
			}

			// 設定バイト数を超えているか判断
			if(valByte > maxByte){
				if(tail != null){
					strbuf.append(tail);
				}
				break;
			}
			strbuf.append(chara);
		}

		return strbuf.toString();
	}

	// 文字列をパディング
	public static String padding(String value, int paddingLength, String paddingStr){
		StringBuffer strbuf = new StringBuffer("");
		value = (value == null ? new String("") : value);

		if(value.length() <= paddingLength){
			strbuf.append(value);
			for(int i=0; i < paddingLength; i++){
				strbuf.append(paddingStr);
			}
			// The loop appends paddingStr paddingLength times and the cut keeps exactly
			// paddingLength characters: "ab", 5, "*" gives "ab*****", cut to "ab***"; longer
			// values come back unchanged.
			return strbuf.substring(0, paddingLength);
		}else{
			return value;
		}

	}

}
