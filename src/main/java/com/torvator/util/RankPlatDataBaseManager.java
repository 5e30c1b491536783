/*
 * Keeps a saved queue of ranking entries waiting to be sent, plus a map from game app key to user
 * key, and mirrors both into one JSON document through a SaveDataUtil. setSaveDataUtil has to run
 * first: it loads the stored document into the map and list. After that, each change made through
 * addRanking, addUserKey or updateRanking updates memory and then passes the whole document to
 * save. Callers read queued entries by position with getRanking, send them, and then report back
 * through updateRanking which positions to count up and which to remove.
 */
package com.torvator.util;

import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankPlatDataBaseManager {

	/**
	 * デバッグタグ
	 */
	private static final String TAG = "RankPlatDataBaseManager";

	/**
	 * ゲームデータ保存管理
	 */
	private SaveDataUtil saveDataUtil = null;

	/**
	 * ユーザーキーマップ<br>
	 * @param (ゲームアプリキー)
	 * @param (ユーザーキー)
	 */
	private Map<String, String> userKeyMap = new HashMap<String, String>();

	/**
	 * ランキングリスト
	 */
	private List<JSONObject> rankingList = new LinkedList<JSONObject>();

	/**
	 * ランキングをDBに保存
	 * @return
	 */
	private boolean save() {
		// Builds {"UserList":[{appKey,userKey},...],"SaveRankingList":[...]} and leaves out a key
		// whose collection is empty, which setSaveDataUtil tolerates through its has() checks.
		// Returns the SaveDataUtil result, or false if building the JSON fails, and is called only
		// inside the synchronized blocks of the public mutators.
		try {

			JSONObject jsonObject = new JSONObject();

			// ユーザーキーリスト
			if(0 < this.userKeyMap.size()) {
				JSONArray userList = new JSONArray();
				Iterator<Entry<String,String>> iterator = 
					this.userKeyMap.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<String, String> entry = 
						iterator.next();
					JSONObject user = new JSONObject();
					user.put(USER_LIST.APP_KEY, entry.getKey());
					user.put(USER_LIST.USER_KEY, entry.getValue());
					userList.put(user);
				}
				jsonObject.put(USER_LIST.KEY, userList);
			}

			// 送信待ちランキングリスト
			if(0 < this.rankingList.size()) {
				JSONArray rankingDataList = new JSONArray();
				int size = this.rankingList.size();
				for(int i = 0; i < size; i++) {
					rankingDataList.put(this.rankingList.get(i));
				}
				jsonObject.put(RANKING_LIST.KEY, rankingDataList);
			}

			// saveDataUtil must already have been set by setSaveDataUtil; each call hands over the
			// full document, not just the change.
			return this.saveDataUtil.save(jsonObject.toString());

		} catch(JSONException e) {
			Log.e(TAG, String.format("%s:%s", 
			e.getClass().getName(), e.getMessage()));
		}
		return false;
	}

	/**
	 * ランキング追加<br>
	 * @param (ゲームアプリキー)
	 * @param (ユーザー名)
	 * @param (モード)
	 * @param (キャラ)
	 * @param (スコア)
	 * @param (ユーザーコメント)
	 */
	public void addRanking(
	String appKey,
	String userName,
	String mode,
	String charaKey,
	String score,
	String comment) {
		synchronized (this) {
			try {
				// One timestamp fills both PLAY_DATE and SEND_DATE, so a fresh entry has equal
				// values; COUNT starts at 0 and is raised later by updateRanking.
				Date date = new Date();
				long dateLong = date.getTime();
				JSONObject rankingData = new JSONObject();
				rankingData.put(RANKING_LIST.APP_KEY, appKey);
				rankingData.put(RANKING_LIST.USER_NAME, userName);
				rankingData.put(RANKING_LIST.MODE, mode);
				rankingData.put(RANKING_LIST.CHARA_KEY, charaKey);
				rankingData.put(RANKING_LIST.SCORE, score);
				rankingData.put(RANKING_LIST.PLAY_DATE, dateLong);
				rankingData.put(RANKING_LIST.COMMENT, comment);
				rankingData.put(RANKING_LIST.COUNT, 0);
				rankingData.put(RANKING_LIST.SEND_DATE, dateLong);
				this.rankingList.add(rankingData);
			} catch(JSONException e) {
				Log.e(TAG, String.format("%s:%s", 
				e.getClass().getName(), e.getMessage()));
			}
			// Runs even when building the entry failed; in that case the unchanged list is written
			// again.
			this.save();
		}
	}

	/**
	 * ユーザーキーを追加<br>
	 * @param (ゲームアプリキー)
	 * @param (ユーザーキー)
	 */
	public void addUserKey(String appKey, String userKey) {
		synchronized (this) {
			this.userKeyMap.put(appKey, userKey);
			this.save();
		}
	}

	/**
	 * ランキングを取得
	 * @param インデックス
	 * @return ランキングデータ
	 */
	public JSONObject getRanking(int index) {
		synchronized (this) {
			// index must lie in 0..getRankingListSize()-1, or LinkedList.get throws
			// IndexOutOfBoundsException; the lookup walks the list, so its cost grows with the
			// index.
			return this.rankingList.get(index);
		}
	}

	/**
	 * 送信待ちランキングのリストサイズ
	 * @return リストサイズ
	 */
	public int getRankingListSize() {
		return this.rankingList.size();
	}

	/**
	 * ランキングページurl生成
	 * @param appKey
	 * @param page
	 * @return url
	 */
	public String getRankingPageUrl(String appKey, Integer page) {
		// The user key is null when none was registered for this app key, and a null page passes
		// through as null, so RankPlatRequest leaves those path segments out.
		String userKey = this.getUserKey(appKey);
		return RankPlatRequest.getRankingPageUrl(appKey, 
		(page != null) ? page.toString() : null, userKey);
	}

	/**
	 * ユーザーキーを取得<br>
	 * @param (ゲームアプリキー)
	 * @return ユーザーキー
	 */
	public String getUserKey(String appKey) {
		synchronized (this) {
			return this.userKeyMap.get(appKey);
		}
	}

	/**
	 * ゲームデータ保存管理
	 * @param saveDataUtil
	 */
	public void setSaveDataUtil(SaveDataUtil saveDataUtil) {
		synchronized (this) {
			this.saveDataUtil = saveDataUtil;
			try {
				String dataString = this.saveDataUtil.read();
				// A null or empty string, which the provided utilities return when there is no
				// file or the read fails, leaves memory as it is.
				if(dataString != null && !"".equals(dataString)) {
					JSONObject jsonObject = new JSONObject(dataString);
	
					// ユーザーリスト
					if(jsonObject.has(USER_LIST.KEY) == true){
						JSONArray userList = jsonObject.getJSONArray(USER_LIST.KEY);
						int size = userList.length();
						for(int i = 0; i < size; i++) {
							JSONObject userData = userList.getJSONObject(i);
							// Loaded pairs are added to whatever the map already holds; a key that
							// already exists is overwritten by the stored value.
							this.userKeyMap.put(userData.getString(USER_LIST.APP_KEY), 
							userData.getString(USER_LIST.USER_KEY));
						}
					}
	
					// ランキングリスト
					if(jsonObject.has(RANKING_LIST.KEY) == true){
						JSONArray rankingDataList = jsonObject.getJSONArray(RANKING_LIST.KEY);
						int size = rankingDataList.length();
						for(int i = 0; i < size; i++) {
							// Stored entries are appended after any entries already in the list,
							// keeping their saved order.
							this.rankingList.add(rankingDataList.getJSONObject(i));
						}
					}
				}
			} catch(JSONException e) {
				// Entries parsed before the failing element stay loaded; the rest of the document
				// is skipped.
				Log.e(TAG, String.format("%s:%s", 
				e.getClass().getName(), e.getMessage()));
			}
		}
	}

	/**
	 * 送信成功したランキング情報を更新
	 * @param countedIndexes 送信不要ランキングのインデックス
	 * @param removedIndexes 送信完了ランキングのインデックス
	 */
	public void updateRanking(List<Integer> countedIndexes, List<Integer> removedIndexes) {
		synchronized (this) {
			try {

				// 参照カウントを更新
				int i = 0;
				// Both index lists refer to positions at the time of the call, so counts are
				// raised before any removal shifts positions.
				int size = countedIndexes.size();
				for(i = 0; i < size; i++) {
					int index = countedIndexes.get(i);
					JSONObject rankingData = this.rankingList.get(index);
					rankingData.put(RANKING_LIST.COUNT, rankingData.getInt(RANKING_LIST.COUNT) + 1);
				}

				// ソート
				Collections.sort(removedIndexes, new Comparator<Integer>(){
					@Override
					public int compare(Integer object1, Integer object2) {
						if(object1 == object2){
							return 0;
						} else if(object1 > object2) {
							return -1;
						}
						return 1;
					}
				});

				// ランキングを消去
				size = removedIndexes.size();
				for(i = 0; i < size; i++) {
					int index = removedIndexes.get(i);
					// index is an unboxed int, so List.remove(int) removes by position rather than
					// remove(Object) by value.
					this.rankingList.remove(index);
				}
			} catch(JSONException e) {
				Log.e(TAG, String.format("%s:%s", 
				e.getClass().getName(), e.getMessage()));
			}
			// Saves even after an exception, so count increments made before it are kept.
			this.save();
		}
	}

	/**
	 * Key names in the stored document; setSaveDataUtil looks data up by these names, so renaming
	 * them stops previously saved data from being found.
	 */
	public interface USER_LIST {
		public static final String KEY = "UserList";
		public static final String APP_KEY = "appKey";
		public static final String USER_KEY = "userKey";
	}

	/**
	 * Field names of each queued ranking entry, stored as-is inside SaveRankingList.
	 */
	public interface RANKING_LIST {
		public static final String KEY = "SaveRankingList";
		public static final String APP_KEY = "appKey";
		public static final String USER_NAME = "userName";
		public static final String MODE = "mode";
		public static final String CHARA_KEY = "charaKey";
		public static final String SCORE = "score";
		public static final String PLAY_DATE = "playDate";
		public static final String COMMENT = "comment";
		public static final String SEND_DATE = "sendDate";
		public static final String COUNT = "count";
	}

	public interface SAVE_DATA {
	}

}
