/*
 * Fetches app lists as XML over HTTP and turns them into HotItem records, then into simple String
 * maps for list rows. The static getHotAppsList and getRecommendsList fetch a fixed ranking or
 * recommendation address on the calling thread. They parse it with parseListXml, wrap the result
 * in a HotAppDataManager and copy a few fields per item into new maps. Run as an AsyncTask, the
 * class instead shows a progress dialog and loads the address passed to execute into its own mData
 * in the background. It then rebuilds row maps after dismissing the dialog. Network and parse
 * failures are caught and printed, leaving an empty or partial list.
 */
package jp.co.galvetia.appc.sdk.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.Gravity;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.galvetia.appc.sdk.android.utils.CipherControler;
import jp.co.galvetia.appc.sdk.android.utils.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HotAppParserTask extends AsyncTask<String, Integer, Boolean> {

	public static final String LOG_TAG_BASE = "appC";
	public static final String LOG_TAG_UTILITY = LOG_TAG_BASE + "-ADVIEW";
	public static final Logger LOGGER = new Logger(LOG_TAG_UTILITY);

	/**
	 * Set only by the three-argument constructor; onPreExecute needs it to build the progress
	 * dialog.
	 */
	private Activity mActivity;
	/**
	 * Selects the work to do: doInBackground loads data only when this equals
	 * HotItem.STATUS_LISTLOAD.
	 */
	private int mStatus = HotItem.STATUS_NONE;
	private ProgressDialog mProgressDialog;

	/**
	 * Counts every pull-parser event seen by parseListXml; it is never reset, so it accumulates
	 * across calls on one instance.
	 */
	private int dataCount = 0;
	/**
	 * Filled by doInBackground and read by onPostExecute, which AsyncTask runs afterwards on the
	 * UI thread.
	 */
	HotAppDataManager mData = new HotAppDataManager();

	// パッケージID
	private String mAppID;

	// タブID
	private String mTabID = "";

	public HotAppParserTask() {

	}

	public HotAppParserTask(Activity act, int status, String tabID) {
		mActivity = act;
		mStatus = status;
		mTabID = tabID;
	}

	/**
	 * Hot Apps List リストを取得
	 */
	public static List<HashMap<String, String>> getHotAppsList(Activity act) {

		HotAppDataManager dm = new HotAppDataManager();
		// This instance is created only because parseListXml is an instance method.
		HotAppParserTask hatask = new HotAppParserTask();

		ArrayList<HotItem> data = new ArrayList<HotItem>();

		// サーバーからデータを取得
		HttpURLConnection connection = null;
		try {
			URL url = new URL(
					"http://error.api.appsearch.example/appsearch/v1.3/apk/apps/4.6/ja/ranking/search.xml?order=hot&from=hotapps");
			connection = (HttpURLConnection) url
					.openConnection();
			// Allows five seconds to connect and ten to read; a timeout throws, is caught below
			// and leaves data as the empty list, so the method then returns an empty list.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			data = hatask.parseListXml(connection.getInputStream());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		dm.setHotListData(data);

		ArrayList<HashMap<String, String>> hm = dm.getAllData();

		/*
		 * リスト項目として必要な部分だけを取り出して新しいListを定義し直す
		 */
		List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

		// Each row keeps nine fields renamed for display; for example, app_id becomes package and
		// app_image becomes icon_url.
		for (int i = 0; i < hm.size(); i++) {

			HashMap<String, String> t = hm.get(i);
			HashMap<String, String> item = new HashMap<String, String>();

			item.put("package", t.get("app_id"));
			item.put("title", t.get("app_name"));
			item.put("rank", t.get("app_rank"));

			item.put("description", t.get("app_description"));
			item.put("icon_url", t.get("app_image"));
			item.put("price", t.get("app_price"));
			item.put("rating", t.get("app_rating"));
			item.put("ad_apps_id", t.get("ad_apps_id"));
			item.put("app_type", t.get("app_type"));

			listData.add(item);
		}

		return listData;
	}

	/**
	 * おすすめを取得
	 */
	public static List<HashMap<String, String>> getRecommendsList(Activity act) {

		HotAppDataManager dm = new HotAppDataManager();
		HotAppParserTask hatask = new HotAppParserTask();

		ArrayList<HotItem> data = new ArrayList<HotItem>();

		// 電話IDの取得
		TelephonyManager tm = (TelephonyManager) act
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId requires the READ_PHONE_STATE permission; a null result becomes an empty
		// string before hashing.
		String deviceId = tm.getDeviceId();
		if (deviceId == null) {
			deviceId = "";
		}

		String recommendUrl = "http://error.api.appsearch.example/appsearch/v1.3/apk/apps/5.1/ja/recommend/search.xml?type=user&useRecommend=1&user_id=%s";

		String deviceIdHash = CipherControler.convertToSecureHash(deviceId);

		// Substitutes the hashed ID for the %s placeholder, so the raw device ID is not put in the
		// query.
		recommendUrl = recommendUrl.replaceAll("%s", deviceIdHash);

		// サーバーからデータを取得
		HttpURLConnection connection = null;
		try {

			URL url = new URL(recommendUrl);

			connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			data = hatask.parseListXml(connection.getInputStream());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		dm.setHotListData(data);

		ArrayList<HashMap<String, String>> hm = dm.getAllData();

		/*
		 * リスト項目として必要な部分だけを取り出して新しいListを定義し直す
		 */
		List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < hm.size(); i++) {

			HashMap<String, String> t = hm.get(i);
			HashMap<String, String> item = new HashMap<String, String>();

			item.put("package", t.get("app_id"));
			item.put("rank", t.get("app_rank"));
			item.put("title", t.get("app_name"));
			item.put("description", t.get("app_description"));
			item.put("icon_url", t.get("app_image"));
			item.put("price", t.get("app_price"));
			item.put("rating", t.get("app_rating"));
			item.put("ad_apps_id", t.get("ad_apps_id"));
			item.put("app_type", t.get("app_type"));

			listData.add(item);
		}

		return listData;
	}

	// SDK用タスク

	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mActivity);

		// List loads pin the progress dialog to the bottom of the screen, while other statuses
		// keep the default centred position.
		if (mStatus == HotItem.STATUS_LISTLOAD) {// 全体取得アニメーション
			WindowManager.LayoutParams params = mProgressDialog.getWindow().getAttributes();
			params.gravity = Gravity.BOTTOM;
			mProgressDialog.getWindow().setAttributes(params);
		}

		mProgressDialog.setMessage("Now Loading...");

		mProgressDialog.show();

	}

	@Override
	protected Boolean doInBackground(String... value) {

		// Any other status returns false at once and leaves mData untouched.
		if (mStatus == HotItem.STATUS_LISTLOAD) {

			ArrayList<HotItem> data = new ArrayList<HotItem>();

			// サーバーからデータを取得
			HttpURLConnection connection = null;
			try {
				URL url = new URL(value[0]);
				connection = (HttpURLConnection) url
						.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(10000);
				data = this.parseListXml(connection.getInputStream());

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			// Also runs after a failure, storing an empty list, and the task still reports true.
			mData.setHotListData(data);
		} else {
			return false;
		}
		return true;
	}

	public int getTaskStatus() {
		return mStatus;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mProgressDialog.dismiss();

		List<HashMap<String, String>> hm = mData.getAllData();

		/*
		 * リスト項目として必要な部分だけを取り出して新しいListを定義し直す
		 */
		List<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < hm.size(); i++) {

			HashMap<String, String> t = hm.get(i);
			HashMap<String, String> item = new HashMap<String, String>();

			item.put("package", t.get("app_id"));
			item.put("title", t.get("app_name"));
			item.put("description", t.get("app_description"));
			item.put("icon_url", t.get("app_image"));
			item.put("price", t.get("app_price"));
			item.put("rating", t.get("app_rating"));
			item.put("ad_apps_id", t.get("ad_apps_id"));
			item.put("moment", t.get("app_moment"));
			item.put("app_type", t.get("app_type"));

			listData.add(item);
		}

	}

	public ArrayList<HotItem> parseListXml(InputStream is) throws IOException,
			XmlPullParserException {

		HotItem tmpHotItem = null;
		ArrayList<HotItem> hotItemList = new ArrayList<HotItem>();

		/*** PULL PARSER START ****/
		XmlPullParser xmlPullParser = Xml.newPullParser();

		try {
			xmlPullParser.setInput(is, null);

			int eventType = xmlPullParser.getEventType();

			// Walks events until the document ends; each START_TAG named app opens a new HotItem,
			// and its child tags fill it.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				dataCount++;

				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tag = xmlPullParser.getName();
					if (tag.equals("app")) {
						tmpHotItem = new HotItem();
					} else if (tmpHotItem != null) {
						if (tag.equals("app_rank")) {
							tmpHotItem.setRank(xmlPullParser.nextText());
						} else if (tag.equals("app_id")) {
							tmpHotItem.setID(xmlPullParser.nextText());
						} else if (tag.equals("app_name")) {
							tmpHotItem.setName(xmlPullParser.nextText());
						} else if (tag.equals("app_image")) {
							tmpHotItem.setImage(xmlPullParser.nextText());
						} else if (tag.equals("app_version")) {
							tmpHotItem.setVersion(xmlPullParser.nextText());
						} else if (tag.equals("app_price")) {
							tmpHotItem.setPrice(xmlPullParser.nextText());
						} else if (tag.equals("app_rating")) {
							tmpHotItem.setRating(xmlPullParser.nextText());
						} else if (tag.equals("app_description")) {
							tmpHotItem.setDescription(xmlPullParser.nextText());
						} else if (tag.equals("app_moment")) {
							tmpHotItem.setMoment(xmlPullParser.nextText());
						} else if (tag.equals("ad_apps_id")) {
							tmpHotItem.setAdApps_ID(xmlPullParser.nextText());
						} else if(tag.equals("app_type") ) {
							// Only these eleven tags are copied, so fields such as developer,
							// screenshot, size and the content_ values are not set by this parser.
							tmpHotItem.setAppType(xmlPullParser.nextText());
						}
					}
					break;

				case XmlPullParser.END_TAG:
					// A closing app tag marks the item as a list entry and appends it, so only
					// elements that are closed reach the list.
					if (xmlPullParser.getName().equals("app")) {
						// 一覧アイテムを表すステータス
						tmpHotItem.setStatus(HotItem.STATUS_LISTLOAD);
						hotItemList.add(tmpHotItem);
					}
					break;

				default:
					break;
				}
				eventType = xmlPullParser.next();
			}

		} catch (Exception e) {
			// A parse error stops the walk but keeps the items closed before it, so a truncated
			// response yields a partial list.
			e.printStackTrace();
		}

		return hotItemList;
	}
}
