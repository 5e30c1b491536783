/*
 * Holds one eagerly built data manager whose constructor passes a SaveStorageUtil for "save.json"
 * under "com.weldelix.damaging/data" to setSaveDataUtil; getInstance returns that same object.
 */
package com.weldelix.rankplat.util;

import com.torvator.util.RankPlatDataBaseManager;
import com.torvator.util.SaveStorageUtil;

public class RankPlatDataManager extends RankPlatDataBaseManager {
	private static final RankPlatDataManager instance = new RankPlatDataManager();
	
	private RankPlatDataManager() {
		setSaveDataUtil(new SaveStorageUtil("com.weldelix.damaging/data", "save.json"));
	}
	
	public static RankPlatDataManager getInstance() {
		synchronized(RankPlatDataManager.class) {
			return instance;
		}
	}
}
