/*
 * Builds and refreshes the HTML page that loads an ad script inside an AdView's WebView. An ad ID
 * from a constructor argument, setAdId or manifest meta-data goes through parseAdId, which fills
 * adId, divId and the script URL defUrl from templateUrl. setAttribute collects key/value pairs
 * that makeAttrStr turns into JSON before each load. startLoadAd chooses between loadHTML, which
 * loads the whole page and stamps lastStartDate, and reloadHTML, which only re-runs the script in
 * the current page, based on initialized, isOnline and the time since the last full load;
 * stopLoadAd pauses the script until the next startLoadAd.
 */
package jp.co.welverex.sane.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdManager {
	private final AdView adView;
	private final Activity activity;
	private String defUrl;
	private String adId;
	private String divId;
	private String templateUrl;
	private boolean isOnline;
	boolean initialized;
	boolean isSupportedVersion;
	private HashMap<String, String> keyValueDic;
	private Date lastStartDate;
	private StringBuffer attrStr;

	/**
	 * 広告リクエストを行うAdManagerのコンストラクタ
	 * @param activity 広告をを表示するアクティビティ
	 * @param adView 広告を表示するAdViewのインスタンス
	 */
	AdManager(Activity activity, AdView adView) throws Exception {
		this.activity = activity;
		this.adView = adView;
		// templateUrl must be set before getMetaData, because parseAdId substitutes into it to
		// build defUrl.
		this.templateUrl = Resources.string.def_url_template;
		getMetaData();

		this.initialized = false;
		// ECLAIR_MR1 is API level 7; below it startLoadAd loads nothing and stopLoadAd does
		// nothing.
		this.isSupportedVersion = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1);
		this.isOnline = false;
		this.templateUrl = Resources.string.def_url_template;
		this.keyValueDic = null;
	}

	/**
	 * 広告リクエストを行う AdManager のコンストラクタ
	 * @param activity 広告をを表示するアクティビティ
	 * @param adView 広告を表示する AdView のインスタンス
	 * @param adId 広告を識別する AD ID
	 * @param templateUrl 用意されているテンプレートとは別のURLを使う場合に利用する JavaScript ファイルのURL
	 */
	AdManager(Activity activity, AdView adView, String adId, String templateUrl) throws Exception {
		this.activity = activity;
		this.adView = adView;
		if(templateUrl == null || templateUrl.equals("")){
			this.templateUrl = Resources.string.def_url_template;
		}else{
			this.templateUrl = templateUrl;
		}

		// Without an explicit ID the manifest is consulted; an ID from either source that fails
		// the pattern makes this constructor throw.
		if(adId == null || adId.equals("")){
			getMetaData();
		}else{
			parseAdId(adId);
		}

		this.isSupportedVersion = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1);
		this.isOnline = false;
		this.initialized = false;
		this.lastStartDate = null;
		this.keyValueDic = null;
	}

	/**
	 * JavaScript を呼び出す javascript 文字列を作成します。
	 * @param divId タグのdiv ID
	 * @param attr ユーザ設定の属性情報（JSON 形式）
	 * @return 作成された文字列
	 */
	private String createCWAdJsTag(String divId, String attr) {
		String tag = Resources.data.js_template;

		// Values are put in by regex replacement; attribute values are URL-encoded, which keeps
		// quotes, backslashes and dollar signs out of the replacement text.
		tag = tag.replaceAll(Resources.string.div_id_replace_regex, divId.toLowerCase());
		tag = tag.replaceAll(Resources.string.attr_replace_regex, attr);

		return tag;
	}

	/**
	 * HTML のタグを作成します。
	 * @param defUrl 広告JavaScriptファイルのURL
	 * @param divId タグのdiv ID
	 * @param attr ユーザ設定の属性情報（JSON 形式）
	 * @return 作成された文字列
	 */
	private String createCWAdTag(String defUrl, String divId, String attr) {
		String tag = Resources.data.html_template;

		tag = tag.replaceAll(Resources.string.def_url_replace_regex, defUrl);
		tag = tag.replaceAll(Resources.string.div_id_replace_regex, divId.toLowerCase());
		tag = tag.replaceAll(Resources.string.attr_replace_regex, attr);

		return tag;
	}

	/**
	 * Manifest ファイル内の application 要素および path で指定された activity 要素の meta-data 要素にAD IDが設定されている場合はこれを取得します。
	 */
	private void getMetaData() throws Exception {
		// The activity's own meta-data wins, and the application-level entry is read only when
		// that yields null or empty; with no activity or no entry, adId stays null and startLoadAd
		// later throws.
		String adIdCandidate = null;
		if(this.activity == null) {
			Log.e("Wingit SDK", "Failure:getMetaData:activity is null");
			return;
		}

		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
			if(info != null && info.metaData != null) {
				adIdCandidate = info.metaData.getString(Resources.string.ad_id_name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if(adIdCandidate == null || adIdCandidate.equals("")) {
			try {
				ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				if(info != null && info.metaData != null) {
					adIdCandidate = info.metaData.getString(Resources.string.ad_id_name);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		if(adIdCandidate != null && !adIdCandidate.equals("")) {
			parseAdId(adIdCandidate);
		}
	}

	/**
	 * JavaScript に渡すユーザ属性文字列を作成します。
	 */
	private void makeAttrStr() throws IllegalCharacterException {

		// Output shape is {"DIVID":{"KEY":"value",...}}, or just {} with no attributes or an empty
		// divId; for divId "spe00000_1" and AGE set to "20 s" it is {"spe00000_1":{"AGE":"20+s"}}.
		attrStr = null;
		attrStr = new StringBuffer();
		attrStr.append("{");
		if(keyValueDic != null){
			int count = 0;
			int size = keyValueDic.size();
			if(size > 0 && divId.length() > 0){
				attrStr.append(String.format("\"%s\":{", divId));
				for (Map.Entry<String, String> entry : keyValueDic.entrySet()) {
					String attrKey = entry.getKey();
					String div_attr_str = null;
					try {
						div_attr_str = String.format("\"%s\":\"%s\"", attrKey, URLEncoder.encode(entry.getValue(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						throw new IllegalCharacterException("UnsupportedEncoding");
					}
					attrStr.append(div_attr_str);
					count++;
					// The counter puts a comma between entries but not after the last.
					if(count < size){
						attrStr.append(",");
					}
				}
				attrStr.append("}");
			}
		}
		// The limit is measured without the final closing brace; when it is exceeded the buffer is
		// left holding {} before the exception is thrown.
		if(Resources.defs.MAX_ATTR_STR_LENGTH < attrStr.length()){
			attrStr.setLength(0);
			attrStr.append("{}");
			throw new IllegalCharacterException("Attribute is too long");
		}
		attrStr.append("}");
	}

	/**
	 * AD IDを解析し、JavaScriptファイルのURLを作成します。
	 * @param divId 広告を識別する AD ID
	 */
	private void parseAdId(String divId) throws Exception {
		Pattern adIdPattern = Pattern.compile(Resources.string.ad_id_regex);
		Matcher matcher = adIdPattern.matcher(divId);

		// find() is unanchored, so the pattern may sit anywhere in the input; group 1 becomes adId
		// while the whole input becomes divId, and on no match the earlier adId, divId and defUrl
		// stay as they were.
		if(matcher.find()) {
			this.adId = matcher.group(1);
			this.divId = divId;
			// For "spe00000_1" the subdomain is "spe000" and the ADID placeholder gets "SPE00000".
			String subDomain = divId.substring(0, 6).toLowerCase();

			defUrl = templateUrl.replaceAll(Resources.string.sub_domain_replace_regex, subDomain);
			defUrl = defUrl.replaceAll(Resources.string.ad_id_replace_regex, adId.toUpperCase());
		} else {
			throw new Exception("Unsupported AD ID.");
		}
	}

	/**
	 * 広告のリクエスト処理を開始します。
	 */
	public void loadAd() throws Exception {
		startLoadAd();
	}

	/**
	 * AdView クラスに HTML 文字列を読み込ませます。
	 */
	void loadHTML() throws Exception {
		// Stamped before anything can throw, so once initialized is true the interval branch of
		// startLoadAd always finds it set.
		lastStartDate = new Date();
		// Attribute errors are only logged, so the page still loads; after an over-long attribute
		// set the JSON sent is {}.
		try {
			makeAttrStr();
		} catch (Exception e) {
			e.printStackTrace();
		}

		String contents = createCWAdTag(defUrl, divId, attrStr.toString());
		adView.loadHtml(contents);
	}

	/**
	 * WebView に JavaScript だけを読み込ませます。
	 */
	void reloadHTML() throws Exception {
		// Unlike loadHTML, errors here propagate and lastStartDate is not updated, so the daily
		// interval counts from the last full load.
		makeAttrStr();
		String contents = createCWAdJsTag(divId, attrStr.toString());
		// The js_template text is a javascript: URL, so loading it runs script in the current page
		// instead of replacing it.
		adView.getWebView().loadUrl(contents);
	}

	/**
	 * ユーザ設定の属性を全て削除します。
	 */
	public void removeAllAttributes() {
		if(this.keyValueDic != null) this.keyValueDic.clear();
		if(this.attrStr != null) this.attrStr.setLength(0);
	}

	/**
	 * AD IDを設定します。
	 * @param adId 設定するAD ID
	 */
	public void setAdId(String adId) throws Exception {
		parseAdId(adId);
	}

	/**
	 * 広告リクエスト時に設定するユーザ属性を設定します。
	 * @param key 属性のキー
	 * @param value 属性の値
	 */
	public void setAttribute(String key, String value) {
		try {
			// isValidKeyString throws rather than returning false, so an invalid key ends in the
			// catch and is not stored.
			if(!Resources.isValidKeyString(key)){
				return;
			}
			if(value == null) value = "";
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// The map is created on the first accepted key, and a repeated key replaces the earlier
		// value.
		if(keyValueDic == null) keyValueDic = new HashMap<String, String>();
		keyValueDic.put(key, value);
	}

	/**
	 * 広告リクエスト処理を開始します。
	 */
	public void startLoadAd() throws Exception {
		if(adView == null) return;

		// A missing WebView is rebuilt by layoutViews; if that still fails, the call ends quietly.
		if(adView.getWebView() == null) {
			adView.layoutViews();
			if(adView.getWebView() == null) return;
		}

		Date crntDate = new Date();

		if(!isSupportedVersion) return;

		// initialized is set before loadHTML, so even if that load throws, the next call takes the
		// refresh branch.
		if(!this.initialized) {
			Reachability r = new Reachability(activity);
			isOnline = r.isReachability();

			// Throws while initialized is still false, so a later call after setAdId retries the
			// first-load path.
			if(adId == null || adId.length() == 0) throw new Exception("AD ID isn't set.");

			this.initialized = true;
			loadHTML();
		} else {
			// A full load at 10:00 makes any call after 10:00 the next day load the page again;
			// earlier calls go to the script-only reload.
			Date nextDate = new Date(lastStartDate.getTime() + Resources.defs.UPDATE_INTERVAL_MILLI_SEC);
			boolean isUpdateInterval = crntDate.after(nextDate);

			// On/OffCheck
			Reachability rc = new Reachability(activity);
			boolean reachable = rc.isReachability();
			// Only an offline-to-online change forces a full load; going offline merely updates
			// isOnline.
			boolean isChangeOn = !isOnline && reachable;
			isOnline = reachable;


			if(isChangeOn){	 // OffからOnになった時はHTML読み込み
				loadHTML();
			} else if(isUpdateInterval) {
				loadHTML();
			} else {
				reloadHTML();
			}
		}
	}

	/**
	 * 広告リクエスト処理を一時的に停止します。その後で再び広告読み込み命令(startLoadAd)を実行すると処理が再開されます
	 */
	public void stopLoadAd() {
		if(adView == null ) {
			return;
		}

		if(adView.getWebView() == null) {
			return;
		}

		if(isSupportedVersion) {
			// Turning RTTavailable off and reinvoking pauses the script; the next startLoadAd
			// turns it back on, through js_template or the full page.
			adView.getWebView().loadUrl("javascript:cw.RTTavailable=false;cw.reinvoke();");
		}
	}
}
