/*
 * Keeps one list of HotItem records and offers lookup by ID, replace-or-append by ID, and
 * flattening into String maps or an array of icon URLs. setHotListData stores the caller's list
 * itself rather than a copy, and getHotItemList hands out that same list. Changes made through
 * either are therefore seen by every method here.
 */
package jp.co.galvetia.appc.sdk.android;

import java.util.ArrayList;
import java.util.HashMap;

public class HotAppDataManager {

	ArrayList<HotItem> mData;

	public HotAppDataManager() {
		mData = new ArrayList<HotItem>();
	}

	/**
	 * Hotアプリ全データの取得(HotItem型)
	 */
	public ArrayList<HotItem> getHotItemList() {
		// Returns the live list, not a copy.
		return mData;
	}

	/**
	 * Hotアプリ全データの取得(HashMap型)
	 */
	public ArrayList<HashMap<String, String>> getAllData() {

		// Builds one map per item in list order, each with 23 keys: the app_ fields, ad_apps_id
		// and six content_ fields; an empty list gives an empty result.
		ArrayList<HashMap<String, String>> returnData = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < mData.size(); i++) {

			HashMap<String, String> map = new HashMap<String, String>();

			map.put("app_rank", mData.get(i).getRank());
			map.put("app_id", mData.get(i).getID());
			map.put("app_name", mData.get(i).getName());
			map.put("app_image", mData.get(i).getImage());
			map.put("app_version", mData.get(i).getVersion());
			map.put("app_price", mData.get(i).getPrice());
			map.put("app_rating", mData.get(i).getRating());
			map.put("app_description", mData.get(i).getDescription());
			map.put("app_moment", mData.get(i).getMoment());
			map.put("app_developer", mData.get(i).getDeveloper());
			map.put("app_screenshot", mData.get(i).getScreenShot());
			map.put("app_ratingcount", mData.get(i).getRatingCount());
			map.put("app_download", mData.get(i).getDownload());
			map.put("app_size", mData.get(i).getSize());
			map.put("ad_apps_id", mData.get(i).getAdApps_ID());
			map.put("app_type", mData.get(i).getAppType());
			map.put("app_category", mData.get(i).getAppCategory());
			
			map.put("content_id", mData.get(i).getContentID());
			map.put("content_body", mData.get(i).getContentBody());
			map.put("content_url", mData.get(i).getContentURL());
			map.put("content_author", mData.get(i).getContentAuthor());
			map.put("content_promo_txt", mData.get(i).getContentPromoTxt());
			map.put("content_date", mData.get(i).getContentDate());

			returnData.add(map);
		}

		return returnData;
	}

	/**
	 * Hotアプリ全データを設定（List型変数へセット）
	 */
	public void setHotListData(ArrayList<HotItem> hotItemList) {
		this.mData = hotItemList;
	}

	/**
	 * Hotアプリ全データから、パッケージIDで検索し、一致するデータのみ取得
	 * 
	 * @param id
	 *            パッケージID
	 */
	public HotItem getHotItemByID(String id) throws Exception {
		// Scans the list in order; the first item whose getID() equals id wins, and no match
		// throws an Exception whose message ends with the id.
		HotItem returnData = null;
		for (int i = 0; i < mData.size(); i++) {
			if (mData.get(i).getID().equals(id)) {
				returnData = mData.get(i);
				break;
			}
		}

		if (returnData == null)
			throw new Exception("NOTHING ITEM:" + id);

		return returnData;
	}

	/**
	 * Hotアプリ全データから、パッケージIDで検索し、一致するデータのみ更新
	 * 
	 * @param id
	 *            パッケージID
	 */
	public void setHotItemByID(String id, HotItem item) throws Exception {
		// Replace-or-append: with IDs a and b stored, id b replaces index 1 while id c is appended
		// at index 2; only the first match is replaced.
		boolean found = false;
		for (int i = 0; i < mData.size(); i++) {
			if (mData.get(i).getID().equals(id)) {
				found = true;
				mData.set(i, item);
				break;
			}
		}

		if (found == false) {
			mData.add(item);
		}
	}

	/**
	 * Hotアプリ全アイコン画像URLを取得
	 */
	public String[] getAllListImageUrl() {
		// Has the same length and order as the list, so index i matches item i; an empty list
		// yields a zero-length array.
		String[] data = new String[mData.size()];
		for (int i = 0; i < mData.size(); i++) {
			data[i] = mData.get(i).getImage();
		}

		return data;
	}
}
